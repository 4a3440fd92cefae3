package net.gartania.engine.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;

import net.gartania.engine.node.TemplateNodeParser;
import net.gartania.engine.node.context.CommonContext;

import org.junit.Test;

/** Template bodies in the expression language: TemplateNodeParser -> nodes -> render into a writer. */
public class TemplateExpressionTest {

	/**
	 * vars are name/value pairs; an odd count throws ArrayIndexOutOfBoundsException.
	 */
	private static String render(String body, Object... vars) throws Exception {
		CommonContext context = new CommonContext();
		for (int i = 0; i < vars.length; i += 2)
			context.put((String) vars[i], vars[i + 1]);
		StringWriter writer = new StringWriter();
		new TemplateNodeParser().parse(body).render(context, writer, "GBK");
		return writer.toString();
	}

	private static void assertParseError(String body, String message) {
		try {
			render(body);
			// fail throws an AssertionError, an Error that the catch below does not take, so a
			// body that parses still fails the test.
			fail(body);
		} catch (Exception ex) {
			// Messages may carry surrounding whitespace, hence trim.
			assertEquals(message, ex.getMessage().trim());
		}
	}

	@Test
	public void rendersTemplateBodiesAndReportsAMistake() throws Exception {
		String page = "<h1><%=title%></h1><%if(qty*price>=100 && !blocked){%>total <%=qty*price%><%}else{%>small<%}%>"
				+ "<%for(i=1;i<=n;i=i+1){%>[<%=i%>]<%}%>";
		// 4*30 = 120 meets >= 100, so the total shows, and the loop prints 1 to 3.
		assertEquals("<h1>Pens</h1>total 120[1][2][3]", render(page, "title", "Pens", "qty", 4, "price", 30, "blocked", Boolean.FALSE, "n", 3));
		// 1*30 = 30 takes the else branch; with n = 0 the loop body never runs.
		assertEquals("<h1>Ink</h1>small", render(page, "title", "Ink", "qty", 1, "price", 30, "blocked", Boolean.FALSE, "n", 0));
		assertParseError("<h1><%if(qty>){%>big<%}%></h1>", "错误的元素 )");
	}

	@Test
	public void operatorsOnNumbersStringsAndBooleans() throws Exception {
		// Integers divide as integers (7/2 = 3, 7%3 = 1). A decimal literal keeps a fraction digit
		// (3.0). A string plus a number concatenates (x1). BigDecimal arithmetic keeps its scale:
		// 15.0, 1.5 and 6.5.
		assertEquals("10 4 21 3 1 3.0 x1 15.0 1.5 6.5",
				render("<%=7+3%> <%=7-3%> <%=7*3%> <%=7/2%> <%=7%3%> <%=1.5*2%> <%=s+1%> <%=d*2%> <%=d%2%> <%=d-1%>",
						"s", "x", "d", new BigDecimal("7.5")));
		// String operands compare by text. The Long 7 equals both 7 and "7". e is never set, yet
		// it equals "".
		assertEquals("true,true,true,false,true,false,true,false,true,true,false",
				render("<%=3<5%>,<%=5<=5%>,<%=6>5%>,<%=5>=6%>,<%=n==7%>,<%=n!=7%>,<%=\"a\"<\"b\"%>,<%=\"b\">=\"c\"%>,<%=n==\"7\"%>,<%=e==\"\"%>,<%=e!=\"\"%>",
						"n", new Long(7)));
		// Only the first two conditions hold, so 1 and 2 print.
		assertEquals("12", render("<%if(t && !f){%>1<%}%><%if(f || t){%>2<%}%><%if(f || f){%>3<%}%><%if(!t){%>4<%}%>",
				"t", Boolean.TRUE, "f", Boolean.FALSE));
		// ! binds to its operand only, and a decimal quotient keeps its fraction
		assertEquals("", render("<%if(!f && f){%>x<%}%>", "f", Boolean.FALSE));
		// 10/3 on a BigDecimal gives 34 significant digits rather than throwing on the endless
		// fraction.
		assertEquals("3.333333333333333333333333333333333", render("<%=d/3%>", "d", new BigDecimal("10")));
	}

	@Test
	public void ifElseIfElseRendersTheFirstBranchThatHolds() throws Exception {
		String body = "<%if(n>10){%>big<%}else if(n>5){%>mid<%}else if(n>0){%>low<%}else{%>none<%}%>.<%if(n==0){print(\"zero\")}%>";
		assertEquals("big.", render(body, "n", 11));
		assertEquals("mid.", render(body, "n", 7));
		assertEquals("low.", render(body, "n", 1));
		// With n = 0 no condition holds, so else prints none; the separate if then prints zero.
		assertEquals("none.zero", render(body, "n", 0));
	}

	@Test
	public void forLoopsRepeatTheirBlock() throws Exception {
		// The inner loop runs i times on each pass: 0, 1, then 2 stars.
		assertEquals("|*|**|", render("<%for(i=0;i<3;i=i+1){%><%for(j=0;j<i;j=j+1){%>*<%}%>|<%}%>"));
		// The condition need not involve the loop variable. Here the body's remove(0) empties the
		// list and ends the loop after three passes.
		assertEquals("0:a 1:b 2:c ", render("<%for(x=0;!items.isEmpty();x=x+1){%><%=x%>:<%=items.remove(0)%> <%}%>",
				"items", new ArrayList(Arrays.asList("a", "b", "c"))));
	}

	@Test
	public void parserReportsMistakes() {
		assertParseError("<%if(t){%>x", "缺少标记符 }");
		assertParseError("<%if t){%>x<%}%>", "缺少标记符 (");
		assertParseError("<%print()%>", "print括弧内打印内容不能为空");
		assertParseError("<%while(t){%>x<%}%>", "错误的语法 while");
		assertParseError("<%=%>", "已经到文件尾且缺少匹配的内容");
	}
}
