package net.gartania.engine.expression;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;
import java.util.HashMap;

import net.gartania.engine.ListField;
import net.gartania.engine.ListFieldBean;
import net.gartania.engine.ListObject;
import net.gartania.engine.ListObjectBean;
import net.gartania.engine.ListResult;
import net.gartania.engine.node.ListFieldParser;
import net.gartania.engine.node.context.QueryListContext;
import net.gartania.engine.node.el.SimpleNode;
import net.sylaria.common.MapObject;

import org.junit.Test;

/** A query list column's expression: ListFieldParser builds the node, QueryListContext feeds each row (as ListFieldBean does). */
public class ListFieldExpressionTest {

	/**
	 * Two columns, each given as id, item name, alias and type. An expression may refer to one by
	 * its item name (Price) or by its alias with the dot turned into an underscore (a_price).
	 */
	private static ListObject list() {
		ListObject list = ListObject.getInstance();
		String[][] columns = { { "11", "Name", "a.name", "2" }, { "12", "Price", "a.price", "1" } };
		for (int i = 0; i < columns.length; i++) {
			ListField field = new ListField();
			field.setListFieldId(Integer.parseInt(columns[i][0]));
			field.setListItemName(columns[i][1]);
			field.setFieldAlias(columns[i][2]);
			field.setFieldType(Integer.parseInt(columns[i][3]));
			list.add(field);
		}
		return list;
	}

	@Test
	public void columnExpressionRendersEachRow() throws Exception {
		ListObject list = list();
		String[][] rows = { { "<i>Pen</i>", "150" }, { "Ink", "20" }, { "Cap", "" } };
		ListResult result = new ListResult();
		for (int r = 0; r < rows.length; r++) {
			ListObjectBean row = new ListObjectBean(r);
			for (int i = 0; i < rows[r].length; i++) {
				// Each cell is bound to the column at the same index, so each row's values must
				// follow the column order of list().
				ListFieldBean cell = ListFieldBean.getInstance(list.get(i), null);
				cell.setOriginalValue(rows[r][i]);
				row.add(cell);
			}
			result.add(row);
		}
		// 11 is the id of the Name column. Error messages name that column as the one whose
		// expression failed.
		SimpleNode node = new ListFieldParser().parse("if(value[a_price] > 100){print(\"<b>\" + tvalue[Name] + \"</b>\")}"
				+ "else if(value[Price] > 0){p = value[a_price] * 2 print(tvalue[Name] + \" \" + p)}else{print(\"-\")}", list, "11");
		QueryListContext context = new QueryListContext(list, new MapObject(new HashMap()), null);
		context.setListResult(result);
		// Pen: 150 > 100, and tvalue gives the cell's text without its tags. Ink: 20 doubled is
		// 40. Cap: an empty price passes neither test, so the else branch prints "-".
		String[] expected = { "<b>Pen</b>", "Ink 40", "-" };
		for (int r = 0; r < rows.length; r++) {
			// value[] and tvalue[] read from the row selected here.
			context.setDataRows(r);
			StringWriter writer = new StringWriter();
			node.render(context, writer, "GBK");
			assertEquals(expected[r], writer.toString());
		}
	}

	@Test
	public void unknownColumnsAreReported() {
		// value[] looks a name up among the item names and tvalue[] looks one up among the
		// aliases, each with its own message. The list has no id set, so both messages show 0.
		String[][] cases = { { "print(value[Cost])", "查询列表[ID:0]列名[Name]引用的名称[Cost]不存在" },
				{ "print(tvalue[a_cost])", "查询列表[ID号：0]，[Name]列的a_cost对应的查询列表字段不存在，如果是删除定义请检查是否定义了链接参数" } };
		for (int i = 0; i < cases.length; i++) {
			try {
				new ListFieldParser().parse(cases[i][0], list(), "11");
				// Reached only when parsing does not throw; the assertion then fails, naming the
				// expression.
				assertEquals(cases[i][0], "an error");
			} catch (Exception ex) {
				assertEquals(cases[i][1], ex.getMessage());
			}
		}
	}
}
