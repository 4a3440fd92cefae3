/*
 * Declares an empty Serializable class with no state or behavior of its own.
 */
package net.zalrovia.impexp;

import java.io.Serializable;

public class TemplateImpExpObject implements Serializable{
	/**
	 * A fixed ID avoids a computed one that shifts whenever the class changes.
	 */
	private static final long serialVersionUID = 1L;
}
