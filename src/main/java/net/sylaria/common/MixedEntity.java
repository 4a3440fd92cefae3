/*
 * Composite entity that collects other I_Entity objects in a list. It reports type 99, null
 * attributes and identifier, and a length equal to the number of added entities.
 */
package net.sylaria.common;

import java.util.ArrayList;

/**
 * <p>
 * Title:公共组成实体
 * </p>
 */

public class MixedEntity extends A_Entity implements I_Entity, I_CommonConstant {

	ArrayList entities = new ArrayList();

	public String[][] getAttrPairs() {

		return null;
	}

	public String getIdentifier() {

		return null;
	}

	public int getEntityType() {
		return 99;
	}

	public int length() {
		return entities.size();
	}

	public void addEntity(I_Entity entity) {
		this.entities.add(entity);

	}

}
