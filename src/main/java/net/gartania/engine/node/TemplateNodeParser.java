/*
 * Parses template text into a tree of SimpleNode objects by recursive descent, with a block node
 * as the root. Statements are chosen by statement() and collected by sequenceStatement();
 * expressions descend by binding strength from logicOrExpression through the and, comparison,
 * additive and multiplicative levels down to factor(). All methods share a one-token lookahead
 * held in currentToken: getCurrentToken() fetches it lazily from the token manager and
 * consumeToken() checks its kind and clears it. The root is a field created once, so a second
 * parse on the same instance adds to the same tree.
 */
package net.gartania.engine.node;

import java.io.FileReader;
import java.io.StringWriter;

import net.gartania.engine.node.context.CommonContext;
import net.gartania.engine.node.el.ASTAddNode;
import net.gartania.engine.node.el.ASTAndNode;
import net.gartania.engine.node.el.ASTAssignment;
import net.gartania.engine.node.el.ASTBlock;
import net.gartania.engine.node.el.ASTConstant;
import net.gartania.engine.node.el.ASTContact;
import net.gartania.engine.node.el.ASTDivNode;
import net.gartania.engine.node.el.ASTEQNode;
import net.gartania.engine.node.el.ASTElseIfStatement;
import net.gartania.engine.node.el.ASTElseStatement;
import net.gartania.engine.node.el.ASTGENode;
import net.gartania.engine.node.el.ASTGTNode;
import net.gartania.engine.node.el.ASTIfStatement;
import net.gartania.engine.node.el.ASTLENode;
import net.gartania.engine.node.el.ASTLTNode;
import net.gartania.engine.node.el.ASTMethod;
import net.gartania.engine.node.el.ASTModNode;
import net.gartania.engine.node.el.ASTMulNode;
import net.gartania.engine.node.el.ASTNENode;
import net.gartania.engine.node.el.ASTNotNode;
import net.gartania.engine.node.el.ASTOrNode;
import net.gartania.engine.node.el.ASTOutPut;
import net.gartania.engine.node.el.ASTSubtractNode;
import net.gartania.engine.node.el.ASTVariable;
import net.gartania.engine.node.el.Fornext;
import net.gartania.engine.node.el.SimpleNode;
import net.sylaria.util.Configuration;

public class TemplateNodeParser implements I_ParserConstant {
    /**
     * Root block that parse() fills and returns; it is created with the instance and never
     * replaced.
     */
    private SimpleNode node = new ASTBlock(null, 0);

    private static String saveEncoding = Configuration.getInstance()
            .getSaveEncoding();

    /**
     * One-token lookahead; null means the next call to getCurrentToken() must pull a fresh token.
     */
    private Token currentToken = null;

    private Token previousToken = null;

    /**
     * Created anew by each parse(String) call, so parsing methods work only after parse has set
     * it.
     */
    private ParserTokenManager ptm = null;

    /**
     * The bytes are decoded with the configured save encoding and everything up to and including
     * the first line break is removed. For "head\r\nbody", pos is 4 and sepLen 2, so characters 0
     * to 5 go and "body" is parsed. With no line break at all, the whole text is deleted and an
     * empty string is parsed.
     */
    public SimpleNode parse(byte[] content) throws Exception {
	StringBuffer _content = new StringBuffer(new String(content,
	        saveEncoding));
	// drop the first line
	int pos = _content.indexOf("\r\n");
	int sepLen = 2;
	if (pos < 0) {
	    pos = _content.indexOf("\n");
	    sepLen = 1;
	}
	if (pos < 0) {
	    pos = _content.length();
	    sepLen = 0;
	}
	_content.delete(0, pos + sepLen);
	return parse(_content.toString());
    }

    public SimpleNode parse(String content) throws Exception {
	ptm = new ParserTokenManager(content);
	ptm.setMixedScript();
	sequenceStatement(node);

	return node;
    }

    public Token getToken(int index) {
	return null;
    }

    private SimpleNode expression() throws Exception {
	return logicOrExpression();
    }

    /**
     * A run of kind-19 tokens builds one ASTOrNode holding every operand as a sibling child, not a
     * nested chain; with no kind-19 token after the first operand, that operand is returned
     * unwrapped.
     */
    private SimpleNode logicOrExpression() throws Exception {
	SimpleNode n = logicAndExpression();
	Token t = null;
	if (n != null && (t = getCurrentToken()).kind == 19) {
	    SimpleNode l = new ASTOrNode(19);
	    l.jjtAddChild(n);
	    n = l;
	    while ((t = getCurrentToken()).kind == 19) {
		consumeToken(19);
		n.jjtAddChild(logicAndExpression());
	    }
	    return n;
	} else {
	    return n;
	}
    }

    /**
     * Same shape as logicOrExpression for kind 18: a, then any number of kind-18 separated
     * operands, all become children of one ASTAndNode.
     */
    private SimpleNode logicAndExpression() throws Exception {
	SimpleNode n = simpleExpression();
	Token t = null;
	if (n != null && (t = getCurrentToken()).kind == 18) {
	    SimpleNode l = new ASTAndNode(18);
	    l.jjtAddChild(n);
	    n = l;
	    while ((t = getCurrentToken()).kind == 18) {
		consumeToken(18);
		n.jjtAddChild(simpleExpression());
	    }
	    return n;
	} else {
	    return n;
	}
    }

    /**
     * Comparisons are left-associative: each new operator node takes the tree built so far as its
     * left child. Kinds 20 then 24 over operands a, b, c give ASTEQNode(ASTLTNode(a, b), c). A
     * missing right operand raises an exception; a null first operand is passed through unchanged.
     */
    private SimpleNode simpleExpression() throws Exception {
	SimpleNode n = plus();
	Token t = null;
	boolean isEnd = false;
	if (n != null) {
	    while (!isEnd) {
		t = getCurrentToken();
		switch (t.kind) {
		case 20:
		    SimpleNode m0 = new ASTLTNode(20);
		    consumeToken(20);
		    m0.jjtAddChild(n);
		    n = m0;
		    SimpleNode right0 = plus();
		    if (right0 == null) {
			throw new Exception("逻辑<运算符缺少右侧的表达式");
		    } else {
			n.jjtAddChild(right0);
		    }
		    break;

		case 21:
		    SimpleNode m1 = new ASTLENode(21);
		    consumeToken(21);
		    m1.jjtAddChild(n);
		    n = m1;
		    SimpleNode right1 = plus();
		    if (right1 == null) {
			throw new Exception("逻辑<=运算符缺少右侧的表达式");
		    } else {
			n.jjtAddChild(right1);
		    }
		    break;

		case 22:
		    SimpleNode m2 = new ASTGTNode(22);
		    consumeToken(22);
		    m2.jjtAddChild(n);
		    n = m2;
		    SimpleNode right2 = plus();
		    if (right2 == null) {
			throw new Exception("逻辑>运算符缺少右侧的表达式");
		    } else {
			n.jjtAddChild(right2);
		    }
		    break;

		case 23:
		    SimpleNode m3 = new ASTGENode(23);
		    consumeToken(23);
		    m3.jjtAddChild(n);
		    n = m3;
		    SimpleNode right3 = plus();
		    if (right3 == null) {
			throw new Exception("逻辑>=运算符缺少右侧的表达式");
		    } else {
			n.jjtAddChild(right3);
		    }
		    break;

		case 24:
		    SimpleNode m4 = new ASTEQNode(24);
		    consumeToken(24);
		    m4.jjtAddChild(n);
		    n = m4;
		    SimpleNode right4 = plus();
		    if (right4 == null) {
			throw new Exception("逻辑==运算符缺少右侧的表达式");
		    } else {
			n.jjtAddChild(right4);
		    }
		    break;

		case 25:
		    SimpleNode m5 = new ASTNENode(25);
		    consumeToken(25);
		    m5.jjtAddChild(n);
		    n = m5;
		    SimpleNode right5 = plus();
		    if (right5 == null) {
			throw new Exception("逻辑==运算符缺少右侧的表达式");
		    } else {
			n.jjtAddChild(right5);
		    }
		    break;

		default:
		    isEnd = true;
		    break;
		}
	    }
	    return n;
	} else {
	    return n;
	}
    }

    /**
     * Kinds 13 and 14 combine left to right, so operands a, b, c joined by 14 then 13 become
     * ASTAddNode(ASTSubtractNode(a, b), c).
     */
    private SimpleNode plus() throws Exception {
	SimpleNode n = term();
	Token t = null;
	boolean isEnd = false;
	if (n != null) {
	    while (!isEnd) {
		t = getCurrentToken();
		switch (t.kind) {
		case 13:
		    SimpleNode m = new ASTAddNode(13);
		    consumeToken(13);
		    m.jjtAddChild(n);
		    n = m;
		    SimpleNode right0 = term();
		    if (right0 == null) {
			throw new Exception("加法运算缺少右侧的表达式");
		    } else {
			n.jjtAddChild(right0);
		    }
		    break;

		case 14:
		    SimpleNode d = new ASTSubtractNode(14);
		    consumeToken(14);
		    d.jjtAddChild(n);
		    n = d;
		    SimpleNode right1 = term();
		    if (right1 == null) {
			throw new Exception("减法运算缺少右侧的表达式");
		    } else {
			n.jjtAddChild(right1);
		    }
		    break;

		default:
		    isEnd = true;
		    break;
		}
	    }

	}

	return n;
    }

    /**
     * Kinds 15, 16 and 17 bind tighter than plus() because plus() calls this for each operand; the
     * chain is left-associative like the other levels.
     */
    private SimpleNode term() throws Exception {
	SimpleNode n = factor();
	Token t = null;
	boolean isEnd = false;
	if (n != null) {
	    while (!isEnd) {
		t = getCurrentToken();
		switch (t.kind) {
		case 15:
		    ASTMulNode m = new ASTMulNode(15);
		    consumeToken(15);
		    m.jjtAddChild(n);
		    n = m;
		    SimpleNode right0 = factor();
		    if (right0 == null) {
			throw new Exception("乘法运算缺少右侧的表达式");
		    } else {
			n.jjtAddChild(right0);
		    }

		    break;

		case 16:
		    ASTDivNode d = new ASTDivNode(16);
		    consumeToken(16);
		    d.jjtAddChild(n);
		    n = d;
		    SimpleNode right1 = factor();
		    if (right1 == null) {
			throw new Exception("除法运算缺少右侧的表达式");
		    } else {
			n.jjtAddChild(right1);
		    }

		    break;

		case 17:
		    ASTModNode mod = new ASTModNode(16);
		    consumeToken(17);
		    mod.jjtAddChild(n);
		    n = mod;
		    SimpleNode right2 = factor();
		    if (right2 == null) {
			throw new Exception("模除运算缺少右侧的表达式");
		    } else {
			n.jjtAddChild(right2);
		    }

		    break;

		default:
		    isEnd = true;
		    break;
		}
	    }

	}

	return n;
    }

    /**
     * Called when a kind-35 token follows a variable; the variable becomes the first child and
     * each argument a later child. The method name is taken only if the next token is kind 34, but
     * kind 34 is then required anyway.
     */
    private SimpleNode method(SimpleNode n) throws Exception {
	ASTMethod method = new ASTMethod(0);
	method.jjtAddChild(n);
	consumeToken(35);

	Token t0 = getCurrentToken();
	if (t0.kind == 34) {
	    method.setMethodName(t0.image);
	}
	consumeToken(34);
	consumeToken(4);

	// Arguments are parsed by factor(), not expression(), so an argument with operators has to be
	// grouped with kinds 4 and 5 to be accepted; a kind-3 token between arguments is optional.
	Token t = null;
	while ((t = getCurrentToken()) != null
	        && t.kind != 5) {
	    SimpleNode n1 = factor();
	    method.jjtAddChild(n1);
	    Token t1 = getCurrentToken();
	    if (t1.kind == 3) {
		consumeToken(3);
	    }

	}
	consumeToken(5);
	return method;
    }

    /**
     * Returns one operand or raises an exception: every case that does not throw sets n, and the
     * default branch always throws.
     */
    private SimpleNode factor() throws Exception {
	Token t = getCurrentToken();
	SimpleNode n = null;
	switch (t.kind) {
	case 4:
	    consumeToken(4);
	    n = expression();
	    consumeToken(5);
	    break;

	case 9:
	    n = new ASTConstant(9);
	    ((ASTConstant) n).setContent(t.image, 2);
	    consumeToken(9);
	    break;

	case 10:
	    n = new ASTConstant(10);
	    ((ASTConstant) n).setContent(t.image, 9);
	    consumeToken(10);
	    break;

	case 11:
	    n = new ASTConstant(11);
	    ((ASTConstant) n).setContent(t.image, 9);
	    consumeToken(11);
	    break;

	case 26:
	    consumeToken(26);
	    n = new ASTNotNode(26);
	    n.jjtAddChild(factor());
	    break;

	case 34:
	    n = new ASTVariable(34);
	    // user[name] addresses a user variable
	    if (t.image.equals("user")) {
		consumeToken(34);
		consumeToken(1);
		t = getCurrentToken();
		((ASTVariable) n).setVariableName("user:" + t.image);
		consumeToken(34);
		consumeToken(2);
	    } else {
		((ASTVariable) n).setVariableName(t.image);
		consumeToken(34);
	    }
	    // Any variable, including the user form, can be followed by kind 35 and turned into a
	    // method call node wrapping it.
	    Token t1 = getCurrentToken();
	    if (t1.kind == 35) {
		n = this.method(n);
	    }
	    break;

	case 39:
	    n = new ASTConstant(39);
	    ((ASTConstant) n).setContent(t.image, 1);
	    consumeToken(39);
	    break;

	case 40:
	    n = new ASTConstant(40);
	    ((ASTConstant) n).setContent(t.image, 3);
	    consumeToken(40);
	    break;

	default:
	    // Positive kinds name the unexpected token in the message; a kind of zero or less means
	    // input ran out.
	    if (t.kind > 0)
		throw new Exception("错误的元素 "
		        + tokenImage[t.kind]);

	    else if (t.kind <= 0) {
		throw new Exception("已经到文件尾且缺少匹配的内容");
	    }

	}
	return n;

    }

    /**
     * Children are added in order: condition, then-block, each else-if clause, and at most one
     * else clause. The loop stops after an else, so a kind-29 token after it is left for the
     * enclosing sequence.
     */
    private SimpleNode ifStatement() throws Exception {
	Token t = null;
	SimpleNode n = new ASTIfStatement(28);

	consumeToken(28);

	consumeToken(4);

	n.jjtAddChild(expression());

	consumeToken(5);

	consumeToken(36);
	SimpleNode bk1 = new ASTBlock(null, 0);
	n.jjtAddChild(bk1);
	// The nested sequence stops on kind 37 because statement() returns null for it without
	// consuming it, which lets the next line consume it here.
	sequenceStatement(bk1);
	consumeToken(37);
	t = getCurrentToken();
	while (t.kind == 29 || t.kind == 30) {
	    if (t.kind == 30) {
		n.jjtAddChild(elseStatement());
		break;
	    } else if (t.kind == 29) {
		n.jjtAddChild(elseIfStatement());
	    }
	    t = getCurrentToken();
	}

	return n;
    }

    private SimpleNode elseIfStatement() throws Exception {
	SimpleNode n = new ASTElseIfStatement(29);

	consumeToken(29);

	consumeToken(4);

	n.jjtAddChild(expression());

	consumeToken(5);

	consumeToken(36);
	SimpleNode bk1 = new ASTBlock(null, 0);
	n.jjtAddChild(bk1);
	sequenceStatement(bk1);
	consumeToken(37);

	return n;
    }

    private SimpleNode elseStatement() throws Exception {
	SimpleNode n = new ASTElseStatement(30);

	consumeToken(30);

	consumeToken(36);
	SimpleNode bk1 = new ASTBlock(null, 0);
	n.jjtAddChild(bk1);
	sequenceStatement(bk1);
	consumeToken(37);

	return n;
    }

    /**
     * Children are added in order: first statement, condition expression, second statement, body
     * block, with kind 38 separating the three header parts.
     */
    private SimpleNode loopStatement() throws Exception {
	SimpleNode n = new Fornext(31);

	consumeToken(31);

	consumeToken(4);

	n.jjtAddChild(statement());

	consumeToken(38);

	n.jjtAddChild(expression());

	consumeToken(38);

	n.jjtAddChild(statement());

	consumeToken(5);

	consumeToken(36);
	SimpleNode bk1 = new ASTBlock(null, 0);
	n.jjtAddChild(bk1);
	sequenceStatement(bk1);
	consumeToken(37);
	return n;
    }

    private SimpleNode assignStatement() throws Exception {
	ASTAssignment n = new ASTAssignment(27);
	// The name comes straight from currentToken, which statement() has already filled by looking
	// ahead before it dispatches here.
	n.setVariableName(this.currentToken.image);

	consumeToken(34);

	consumeToken(27);
	n.jjtAddChild(expression());
	return n;
    }

    /**
     * Uses simpleExpression(), so kinds 18 and 19 after the operand are not part of the output and
     * are left for statement() to see next.
     */
    private SimpleNode printExpression() throws Exception {

	ASTOutPut out = new ASTOutPut(27);
	consumeToken(27);
	SimpleNode e = this.simpleExpression();
	out.jjtAddChild(e);
	return out;

    }

    /**
     * Items between kinds 4 and 5 are separated by kind 13; after each item, a token other than 13
     * ends the list and kind 5 must follow. Empty parentheses get their own exception message.
     */
    private SimpleNode printStatement() throws Exception {
	Token t = null;
	ASTOutPut out = new ASTOutPut(33);
	ASTContact s = new ASTContact(33);

	boolean isEnd = false;
	out.jjtAddChild(s);

	consumeToken(33);
	consumeToken(4);

	while (!isEnd) {
	    SimpleNode n = null;
	    t = getCurrentToken();
	    switch (t.kind) {

	    case 9:
		n = new ASTConstant(9);
		((ASTConstant) n).setContent(t.image, 2);
		consumeToken(9);
		s.jjtAddChild(n);
		break;

	    // Goes through factor(), so a user variable or method call is accepted here too.
	    case 34:
		n = this.factor();
		s.jjtAddChild(n);
		break;

	    case 39:
		n = new ASTConstant(39);
		((ASTConstant) n).setContent(t.image, 1);
		consumeToken(39);
		s.jjtAddChild(n);
		break;

	    case 40:
		n = new ASTConstant(40);
		((ASTConstant) n).setContent(t.image, 3);
		consumeToken(40);
		s.jjtAddChild(n);
		break;

	    default:
		if (t.kind > 0) {
		    if (t.kind == 5)
			throw new Exception("print括弧内打印内容不能为空");
		    throw new Exception("错误的打印元素 "
			    + tokenImage[t.kind]);
		} else if (t.kind <= 0) {
		    throw new Exception("已经到文件尾且缺少匹配的内容");
		}
	    }
	    t = getCurrentToken();
	    if (t.kind != 13) {
		isEnd = true;
	    } else {
		consumeToken(13);
	    }
	    if (n != null) {
		out.jjtAddChild(n);
	    }

	}
	consumeToken(5);
	return out;
    }

    /**
     * Repeated calls return the same token until consumeToken() clears it.
     */
    private Token getCurrentToken() throws Exception {
	if (currentToken == null) {
	    currentToken = ptm.getNextToken();
	}
	return currentToken;
    }

    /**
     * Returns null without consuming anything for kind 37 and for kinds of zero or less, which is
     * how sequenceStatement() knows a block or the input has ended.
     */
    public SimpleNode statement() throws Exception {

	SimpleNode n = null;
	Token t = getCurrentToken();
	switch (t.kind) {
	case 28:
	    n = ifStatement();
	    break;

	case 31:
	    n = loopStatement();
	    break;

	case 9:
	    n = new ASTConstant(9);
	    ((ASTConstant) n).setContent(t.image, 2);
	    this.consumeToken(9);
	    break;

	case 34:
	    n = assignStatement();
	    break;

	case 33:
	    n = printStatement();
	    break;

	case 27:
	    n = printExpression();
	    break;

	case 37:
	    break;

	default:
	    if (t.kind > 0)
		throw new Exception("错误的语法 "
		        + tokenImage[t.kind]);

	}

	return n;
    }

    /**
     * The first statement is added only if it is non-null; the loop then keeps adding statements
     * until statement() returns null.
     */
    private void sequenceStatement(SimpleNode currentNode) throws Exception {
	SimpleNode node0 = this.statement();
	boolean isEnd = false;
	if (currentNode != null && node0 != null) {
	    currentNode.jjtAddChild(node0);
	}

	while (!isEnd) {

	    SimpleNode tempNode = null;
	    tempNode = this.statement();
	    if (tempNode != null) {
		currentNode.jjtAddChild(tempNode);
	    } else {
		isEnd = true;
	    }
	}

    }

    /**
     * On a match the lookahead is cleared so the next read advances; on a mismatch the token
     * manager's previous token is printed before the exception naming the expected kind is thrown.
     */
    private void consumeToken(int tokenType) throws Exception {
	previousToken = currentToken;
	Token t = getCurrentToken();
	Token t1 = ptm.getPreviousToken();
	if (t.kind == tokenType) {
	    currentToken = null;
	} else {
	    if (t1 != null) {
		System.out.println("上一标记内容:" + t1.image);
	    }
	    throw new Exception("缺少标记符 " + tokenImage[tokenType]
		    + " ");

	}
    }

    /**
     * Goes through parse(String), so unlike the byte-array path no first line is dropped before
     * the text is parsed, rendered into a StringWriter with GBK and printed.
     */
    private static void test() throws Exception {
	FileReader reader = new FileReader("d:\\test.txt");
	char[] buf = new char[300];
	int len = -1;
	StringBuffer temp = new StringBuffer();
	while ((len = reader.read(buf)) != -1) {
	    temp.append(buf, 0, len);
	}

	StringWriter r = new StringWriter();
	CommonContext q = new CommonContext();
	SimpleNode n = new TemplateNodeParser().parse(temp.toString());
	n.render(q, r, "GBK");
	System.out.println(r.toString());
    }

    public static void main(String[] args) throws Exception {
	test();
    }

}
