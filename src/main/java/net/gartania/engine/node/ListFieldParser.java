/*
 * Recursive-descent parser that turns a column-definition script into a SimpleNode tree, replacing
 * field references with their positions in a ListObject. parse records the column being defined,
 * then sequenceStatement calls statement repeatedly for if, print and assignment statements until
 * a block end or the end of input. Expressions descend by precedence from logicOrExpression
 * through logicAndExpression, simpleExpression, plus and term down to factor, which builds
 * constants, negations, groups, field variables and method calls. All methods share one lookahead
 * token in currentToken: getCurrentToken fetches it lazily, and consumeToken checks its kind and
 * clears it, so tokens are read strictly in order.
 */
package net.gartania.engine.node;

import net.gartania.engine.ListObject;
import net.gartania.engine.node.context.QueryListContext;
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
import net.gartania.engine.node.el.SimpleNode;

/**
 * 列定义语法分析器<br>
 * 目前支持的语法：<br>
 * 1、IF,ELSEIF,ELSE语句块表达式<br>
 * 2、算术表达式<br>
 * 3、逻辑表达式<br>
 * 4、打印语句<br>
 * 5、取字段值变量：value、tvalue、field、code、url<br>
 * 6、数据字典变量：cname、opsn、opsc<br>
 * 7、用户信息变量：user<br>
 * 8、赋值语句<br>
 * 9、方法调用语句<br>
 */
public class ListFieldParser implements I_ParserConstant {

	/**
	 * 输出语法树
	 */
	private SimpleNode node = new ASTBlock(null, 0);

	/**
	 * One-token lookahead shared by every parsing method; null means the next token has not yet
	 * been fetched from ptm.
	 */
	private Token currentToken = null;

	/**
	 * List whose columns resolve field references; set by parse and read by every lookup method.
	 */
	private ListObject list = null;

	/**
	 * Position of the column being defined, or -1 if parse found no matching ID; factor compares
	 * it with a looked-up index to choose between link and field variables.
	 */
	private int listIndex = -1;
	
	/**
	 * Item name of the column being defined, set only when findFieldIndex matches; it stays null
	 * otherwise, and the error message in findListFieldIndex then leaves it out.
	 */
	private String fieldName = null;

	/**
	 * Token source for the trimmed script, replaced on each parse call.
	 */
	private ParserTokenManager ptm = null;

	/**
	 * 解析表达式,构造语法树
	 * 
	 * @param content
	 * @param list
	 * @param listFieldId
	 * @return
	 * @throws Exception
	 */
	public SimpleNode parse(String content, ListObject list, String listFieldId)
			throws Exception {
		// The root block is created once per instance, so each parse call on the same parser adds
		// its statements under the same tree.
		ptm = new ParserTokenManager(content.trim());
		this.list = list;
		// Must run before any statement is parsed, since field lookups and error messages read
		// listIndex and fieldName.
		this.listIndex = this.findFieldIndex(list, listFieldId);
		this.sequenceStatement(node);
		return node;
	}

	/**
	 * 查找当前字段在list中的位置，并记录其列名
	 * 
	 * @param listFieldId
	 * @return
	 */
	private int findFieldIndex(ListObject list, String listFieldId) {
		// The ID is turned into text with String.valueOf, so a value of 12 matches listFieldId
		// "12"; the first match wins and also sets fieldName.
		for (int i = 0; i < list.length(); i++) {
			if (listFieldId.equals(String.valueOf(list.get(i)
					.getListFieldId()))) {
				fieldName = list.get(i).getListItemName();
				return i;
			}
		}
		// With no match, fieldName keeps its previous value and listIndex becomes -1.
		return -1;
	}
	
	/**
	 * 按列名或字段别名查找字段在list中的位置
	 * @param name
	 * @return
	 */
	private int findFieldIndexByName(String name) throws Exception{
		// Item names are searched first. Only when none matches are the aliases of columns whose
		// Field_Id is 0 tried. In both passes a second match throws instead of picking one.
		int x = -1;
		for(int i=0;i<list.length();i++){
			if(name.equals(list.get(i).getListItemName())){
				if(x != -1){
					throw new Exception("查询列表[ID:"+list.getId()+"]列名["+list.get(i).getListItemName()+"]存在重复的标题名称，不能引用");	
				}
				x = i;
			}
		}
		if(x == -1){
			for(int i=0;i<list.length();i++){
				if(list.get(i).getField_Id() == 0){
					if(list.get(i).getFieldAlias().equals(name)){
						if(x != -1){
							throw new Exception("查询列表[ID:"+list.getId()+"]列名["+list.get(i).getListItemName()+"]存在重复的字段别名，不能引用");	
						}
						x = i;
					}
				}
			}
		}
		if(x == -1){
			throw new Exception("查询列表[ID:"+list.getId()+"]列名["+list.get(this.listIndex).getListItemName()+"]引用的名称["+name+"]不存在");
		}
		return x;
	}

	/**
	 * 这里暂时没有用途
	 * 
	 * @param index
	 * @return
	 */
	public Token getToken(int index) {
		return null;
	}

	// 全部的操作表达式从最小的优先级的解析开始

	/**
	 * Expression ::= logicOrExpression
	 * 
	 * @return
	 * @throws Exception
	 */
	private SimpleNode expression() throws Exception {
		return this.logicOrExpression();
	}

	/**
	 * logicOrExpression ::= logicAndExpression(||logicAndExpression)*
	 * 
	 * @return
	 * @throws Exception
	 */
	private SimpleNode logicOrExpression() throws Exception {
		// The || operator yields one flat node, not nested pairs: a||b||c becomes a single
		// ASTOrNode with children a, b and c.
		SimpleNode n = this.logicAndExpression();
		Token t = null;
		if (n != null && (t = getCurrentToken()).kind == 19) {
			SimpleNode l = new ASTOrNode(19);
			l.jjtAddChild(n);
			n = l;
			while ((t = getCurrentToken()).kind == 19) {
				this.consumeToken(19);
				n.jjtAddChild(this.logicAndExpression());
			}
			return n;
		}
		return n;
	}

	/**
	 * logicAndExpression ::= simpleExpression(&&simpleExpression)*
	 * 
	 * @return
	 * @throws Exception
	 */
	private SimpleNode logicAndExpression() throws Exception {
		// && has the same flat shape, so a&&b&&c is one ASTAndNode with three children. Its
		// operands come from simpleExpression, so comparisons bind tighter than &&.
		SimpleNode n = this.simpleExpression();
		Token t = null;
		if (n != null && (t = getCurrentToken()).kind == 18) {
			SimpleNode l = new ASTAndNode(18);
			l.jjtAddChild(n);
			n = l;
			while ((t = getCurrentToken()).kind == 18) {
				this.consumeToken(18);
				n.jjtAddChild(this.simpleExpression());
			}
			return n;
		}
		return n;
	}

	/**
	 * simpleExpression ::= plus(op plus)*
	 * 
	 * @return
	 * @throws Exception
	 */
	private SimpleNode simpleExpression() throws Exception {
		// Comparisons chain to the left because each new operator node takes the tree built so far
		// as its left child: a<b==c parses as EQ(LT(a,b),c).
		SimpleNode n = this.plus();
		Token t = null;
		boolean isEnd = false;
		if (n != null) {
			while (true) {
				if (isEnd) {
					return n;
				}
				t = this.getCurrentToken();
				switch (t.kind) {
				case 20:
					SimpleNode m0 = new ASTLTNode(20);
					this.consumeToken(20);
					m0.jjtAddChild(n);
					n = m0;
					SimpleNode right0 = this.plus();
					if (right0 == null) {
						throw new Exception("逻辑<运算符缺少右侧的表达式");
					}
					n.jjtAddChild(right0);
					break;

				case 21:
					SimpleNode m1 = new ASTLENode(21);
					this.consumeToken(21);
					m1.jjtAddChild(n);
					n = m1;
					SimpleNode right1 = this.plus();
					if (right1 == null) {
						throw new Exception("逻辑<=运算符缺少右侧的表达式");
					}
					n.jjtAddChild(right1);
					break;

				case 22:
					SimpleNode m2 = new ASTGTNode(22);
					this.consumeToken(22);
					m2.jjtAddChild(n);
					n = m2;
					SimpleNode right2 = this.plus();
					if (right2 == null) {
						throw new Exception("逻辑>运算符缺少右侧的表达式");
					}
					n.jjtAddChild(right2);
					break;

				case 23:
					SimpleNode m3 = new ASTGENode(23);
					this.consumeToken(23);
					m3.jjtAddChild(n);
					n = m3;
					SimpleNode right3 = this.plus();
					if (right3 == null) {
						throw new Exception("逻辑>=运算符缺少右侧的表达式");
					}
					n.jjtAddChild(right3);
					break;

				case 24:
					SimpleNode m4 = new ASTEQNode(24);
					this.consumeToken(24);
					m4.jjtAddChild(n);
					n = m4;
					SimpleNode right4 = this.plus();
					if (right4 == null) {
						throw new Exception("逻辑==运算符缺少右侧的表达式");
					}
					n.jjtAddChild(right4);
					break;

				case 25:
					SimpleNode m5 = new ASTNENode(25);
					this.consumeToken(25);
					m5.jjtAddChild(n);
					n = m5;
					SimpleNode right5 = this.plus();
					if (right5 == null) {
						throw new Exception("逻辑==运算符缺少右侧的表达式");
					}
					n.jjtAddChild(right5);
					break;

				// Any token that is not a comparison ends the loop and is left unconsumed for the
				// caller.
				default:
					isEnd = true;
					break;
				}
			}
		}
		return n;
	}

	/**
	 * plus ::= term(op term)*
	 * 
	 * @return
	 * @throws Exception
	 */
	private SimpleNode plus() throws Exception {
		// Addition and subtraction group to the left, and their operands come from term. So a-b+c
		// becomes Add(Sub(a,b),c), and a+b*c becomes Add(a,Mul(b,c)).
		SimpleNode n = this.term();
		Token t = null;
		boolean isEnd = false;
		if (n != null) {
			while (true) {
				if (isEnd) {
					return n;
				}
				t = this.getCurrentToken();
				switch (t.kind) {
				case 13:
					SimpleNode m = new ASTAddNode(13);
					this.consumeToken(13);
					m.jjtAddChild(n);
					n = m;
					SimpleNode right0 = this.term();
					if (right0 == null) {
						throw new Exception("加法运算缺少右侧的表达式");
					}
					n.jjtAddChild(right0);
					break;

				case 14:
					SimpleNode d = new ASTSubtractNode(14);
					this.consumeToken(14);
					d.jjtAddChild(n);
					n = d;
					SimpleNode right1 = this.term();
					if (right1 == null) {
						throw new Exception("减法运算缺少右侧的表达式");
					}
					n.jjtAddChild(right1);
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
	 * term ::= factor(op factor)*
	 * 
	 * @return
	 * @throws Exception
	 */
	private SimpleNode term() throws Exception {
		// Multiplication, division and modulo share one precedence level and group to the left, so
		// a/b%c becomes a modulo node over Div(a,b) and c.
		SimpleNode n = this.factor();
		Token t = null;
		boolean isEnd = false;
		if (n != null) {
			while (true) {
				if (isEnd) {
					return n;
				}
				t = this.getCurrentToken();
				switch (t.kind) {
				case 15:
					SimpleNode m = new ASTMulNode(15);
					this.consumeToken(15);
					m.jjtAddChild(n);
					n = m;
					SimpleNode right0 = this.factor();
					if (right0 == null) {
						throw new Exception("乘法运算缺少右侧的表达式");
					}
					n.jjtAddChild(right0);
					break;

				case 16:
					SimpleNode d = new ASTDivNode(16);
					this.consumeToken(16);
					d.jjtAddChild(n);
					n = d;
					SimpleNode right1 = this.factor();
					if (right1 == null) {
						throw new Exception("除法运算缺少右侧的表达式");
					}
					n.jjtAddChild(right1);
					break;

				case 17:
					SimpleNode mod = new ASTModNode(16);
					this.consumeToken(17);
					mod.jjtAddChild(n);
					n = mod;
					SimpleNode right2 = this.factor();
					if (right2 == null) {
						throw new Exception("模除运算缺少右侧的表达式");
					}
					n.jjtAddChild(right2);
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
	 * 在字段中查找字段的索引，名称中不含_时按列名查找，
	 * 否则将第一个_替换为.后按字段别名查找
	 * 
	 * @param fieldAlias
	 * @return
	 * @throws Exception
	 */
	private int findListFieldIndex(String fieldAlias) throws Exception {
		// A name without an underscore is resolved by findFieldIndexByName as a title or alias.
		// Otherwise only the first underscore becomes a dot, so t_user_name is looked up as alias
		// t.user_name, and the first matching column wins.
		if (fieldAlias.indexOf("_") == -1) {
			return findFieldIndexByName(fieldAlias);
		}else{
			int index = -1;
			String _fieldAlias = fieldAlias.replaceFirst("_", ".");
			for (int i = 0; i < list.length(); i++) {
				if (list.get(i).getFieldAlias().equals(_fieldAlias)) {
					index = i;
					break;
				}
			}
			if (index == -1) {
				throw new Exception("查询列表[ID号："+list.getId()+"]"+(fieldName!=null?("，["+fieldName+"]列的"):"")+fieldAlias + "对应的查询列表字段不存在，如果是删除定义请检查是否定义了链接参数");
			}
			return index;
		}
	}

	/**
	 * 消耗一个名称标记或字符串标记
	 * 
	 * @param type
	 * @throws Exception
	 */
	private void consumeNameOrString(int type) throws Exception {
		// A name may be written as a name token or as a string token. Any kind other than 34 goes
		// to consumeToken(9), which throws its missing-token message if the token is not kind 9
		// either.
		if (type == 34) {
			this.consumeToken(34);
		} else {
			this.consumeToken(9);
		}
	}

	/**
	 * factor ::= '(' expression ')' | constant | '!' expression | variable
	 * 
	 * @return
	 * @throws Exception
	 */
	private SimpleNode factor() throws Exception {
		Token t = this.getCurrentToken();
		SimpleNode n = null;
		switch (t.kind) {
		// A parenthesised group restarts at expression, so in (a||b)&&c the || stays inside the
		// group.
		case 4:
			this.consumeToken(4);
			n = expression();
			this.consumeToken(5);
			break;
		case 9:
			// 常量
			n = new ASTConstant(9);
			((ASTConstant) n).setContent(t.image, 2);
			this.consumeToken(9);
			break;
		// Negation takes a single factor, not a whole expression, so !a&&b parses as
		// And(Not(a),b).
		case 26:
			this.consumeToken(26);
			n = new ASTNotNode(26);
			n.jjtAddChild(this.factor());
			break;
		case 34:
			// The field forms read a name between tokens of kind 1 and 2 and store the column
			// position instead of the name. For example, value with t_price found at position 3
			// becomes "value:3".
			n = new ASTVariable(34);
			if (t.image.equals("value")) {
				this.consumeToken(34);
				this.consumeToken(1);
				t = this.getCurrentToken();
				int index = this.findListFieldIndex(t.image);// 字段不存在时抛出异常提示
				((ASTVariable) n).setVariableName("value:" + index);
				// 兼容名称为字符串的写法
				this.consumeNameOrString(t.kind);
				this.consumeToken(2);
			} else if (t.image.equals("tvalue")) {
				this.consumeToken(34);
				this.consumeToken(1);
				t = this.getCurrentToken();
				int index = this.findListFieldIndex(t.image);// 字段不存在时抛出异常提示
				((ASTVariable) n).setVariableName("tvalue:" + index);
				// 兼容名称为字符串的写法
				this.consumeNameOrString(t.kind);
				this.consumeToken(2);
			} else if (t.image.equals("field")) {
				this.consumeToken(34);
				this.consumeToken(1);
				t = this.getCurrentToken();
				int index = this.findListFieldIndex(t.image);// 字段不存在时抛出异常提示
				// A reference to the column being defined becomes link:, and any other column
				// becomes field:. When listIndex is -1 no index can match, so field: is always
				// used.
				if (index == this.listIndex) {
					((ASTVariable) n).setVariableName("link:" + index);
				} else {
					((ASTVariable) n).setVariableName("field:" + index);
				}
				// 兼容名称为字符串的写法
				this.consumeNameOrString(t.kind);
				this.consumeToken(2);
			} else if (t.image.equals("code")) {
				this.consumeToken(34);
				this.consumeToken(1);
				t = this.getCurrentToken();
				int index = this.findListFieldIndex(t.image);// 字段不存在时抛出异常提示
				((ASTVariable) n).setVariableName("code:" + index);
				//兼容名称为字符串的写法
				this.consumeNameOrString(t.kind);
				this.consumeToken(2);
			} else if (t.image.equals("url")) {
				this.consumeToken(34);
				this.consumeToken(1);
				t = this.getCurrentToken();
				int index = this.findListFieldIndex(t.image);
				((ASTVariable) n).setVariableName("url:" + index);
				//兼容名称为字符串的写法
				this.consumeNameOrString(t.kind);
				this.consumeToken(2);
			} else if (t.image.equals("cname")) {
				this.consumeToken(34);
				this.consumeToken(1);
				t = this.getCurrentToken();
				// cname reads three names separated by tokens of kind 35 and kind 16. Parts a, ddd
				// and xxx_yyy give exp "a.ddd/xxx_yyy"; xxx_yyy resolves through alias xxx.yyy,
				// and at position 4 the variable becomes "cname:a.ddd/4".
				this.consumeNameOrString(t.kind);
				this.consumeToken(35);
				Token t0 = this.getCurrentToken();
				this.consumeNameOrString(t0.kind);
				this.consumeToken(16);
				Token t1 = this.getCurrentToken();
				this.consumeNameOrString(t1.kind);
				String exp = t.image + "." + t0.image + "/" + t1.image;
				int pos1 = exp.indexOf("/");
				if (pos1 == -1) {
					throw new Exception("数据字典表达式格式错误：" + exp+"，正确格式：a.ddd/xxx_yyy");
				}
				// Only the part after the first slash is resolved to a column; the first two parts
				// stay as text in the variable name.
				int index = this.findListFieldIndex(exp.substring(pos1 + 1));
				((ASTVariable) n).setVariableName("cname:" + t.image + "."
						+ t0.image + "/" + index);
				this.consumeToken(2);
			} else if (t.image.equals("opsn") || t.image.equals("opsc")) {
				//当参数为opsn，opsc时的处理
				String c = t.image;
				this.consumeToken(34);
				this.consumeToken(1);
				t = getCurrentToken();
				this.consumeNameOrString(t.kind);
				this.consumeToken(35);
				Token t0 = this.getCurrentToken();
				this.consumeNameOrString(t0.kind);
				this.consumeToken(16);
				Token t1 = this.getCurrentToken();
				this.consumeNameOrString(t1.kind);
				String exp = t.image + "." + t0.image + "/" + t1.image;
				int pos1 = exp.indexOf("/");
				if (pos1 == -1) {
					throw new Exception("数据字典表达式格式错误：" + exp+"，正确格式：a.ddd/xxx_yyy");
				}
				int index = this.findListFieldIndex(exp.substring(pos1 + 1));
				((ASTVariable) n).setVariableName(c + ":" + t.image + "."
						+ t0.image + "/" + index);
				this.consumeToken(2);
			} else if (t.image.equals("user")) {
				this.consumeToken(34);
				this.consumeToken(1);
				// The name after user is kept as text with no list lookup, giving for example
				// "user:name".
				t = this.getCurrentToken();
				((ASTVariable) n).setVariableName("user:" + t.image);
				this.consumeToken(34);
				this.consumeToken(2);
			} else {
				((ASTVariable) n).setVariableName(t.image);
				// Any other name is a plain variable. If a kind 35 token follows, the variable
				// becomes the target of a method call, and the node returned by method replaces
				// it.
				this.consumeToken(34);
				Token t1 = this.getCurrentToken();
				//方法调用
				if(t1.kind == 35){
					n = this.method(n);
				}
			}
			break;
		case 39:
			// Kinds 39 and 40 are constants like kind 9, differing only in the content type passed
			// to setContent.
			n = new ASTConstant(39);
			((ASTConstant) n).setContent(t.image, 1);
			this.consumeToken(39);
			break;
		case 40:
			n = new ASTConstant(40);
			((ASTConstant) n).setContent(t.image, 3);
			this.consumeToken(40);
			break;
		default:
			// tokenImage comes from I_ParserConstant, and a kind of zero or less is treated as the
			// end of input.
			if (t.kind > 0) {
				throw new Exception("错误的元素 " + tokenImage[t.kind]);
			} else if (t.kind <= 0) {
				throw new Exception("已经到文件尾且缺少匹配的内容");
			}
		}
		return n;
	}

	/**
	 * 方法调用：将调用对象挂载到语法树上，然后解析方法名及括号内的参数列表
	 * 
	 * @param n
	 * @return
	 * @throws Exception
	 */
	private SimpleNode method(SimpleNode n) throws Exception {
		// The target node is the first child and the arguments follow in order, so a call with two
		// arguments has three children.
		ASTMethod method = new ASTMethod(0);
		method.jjtAddChild(n);
		this.consumeToken(35);
		Token t0 = this.getCurrentToken();
		// If the token after kind 35 is not a name, the method name stays unset and
		// consumeToken(34) throws right after.
		if (t0.kind == 34) {
			method.setMethodName(t0.image);
		}
		this.consumeToken(34);//方法名称
		this.consumeToken(4);
		Token t = null;
		while ((t = this.getCurrentToken()) != null && t.kind != 5) {
			// Each argument is a single factor, so a+b as an argument throws at the + token, while
			// (a+b) is accepted.
			SimpleNode n1 = this.factor();
			method.jjtAddChild(n1);

			Token t1 = this.getCurrentToken();
			// The separator is consumed only when present, so arguments written without it are
			// also accepted.
			if (t1.kind == 3) {//多个参数时
				this.consumeToken(3);
			}
		}
		this.consumeToken(5);
		return method;
	}

	/**
	 * ifStatement ::= IF '(' Expression() ')' sequenceStatement
	 * elseIfStatement? elseStatement?
	 * 
	 * @return
	 * @throws Exception
	 */
	private SimpleNode ifStatement() throws Exception {
		Token t = null;
		SimpleNode n = new ASTIfStatement(28);
		// 消耗IF字符
		this.consumeToken(28);
		this.consumeToken(4);
		// 加载其expression表达值
		n.jjtAddChild(this.expression());
		this.consumeToken(5);
		// 简单语法判定
		this.consumeToken(36);
		// 建立起编译语法团
		SimpleNode bk1 = new ASTBlock(null, 0);
		// The children are ordered as the condition, then the body block, then any elseif nodes,
		// then at most one else node.
		n.jjtAddChild(bk1);
		this.sequenceStatement(bk1);
		// 简单语法判定
		this.consumeToken(37);
		t = this.getCurrentToken();
		// 处理elseif和else分支
		while (t.kind == 29 || t.kind == 30) {
			// An else ends the chain with break, so an elseif written after an else is not
			// attached to this if; statement then reports it as a syntax error.
			if (t.kind == 30) {
				SimpleNode e = this.elseStatement();
				n.jjtAddChild(e);
				break;
			} else if (t.kind == 29) {
				SimpleNode ei = this.elseIfStatement();
				n.jjtAddChild(ei);
			}
			t = this.getCurrentToken();
		}
		return n;
	}

	/**
	 * elseIfStatement ::= ELSEIF '(' Expression() ')' sequenceStatement
	 * 
	 * @return
	 * @throws Exception
	 */
	private SimpleNode elseIfStatement() throws Exception {
		SimpleNode n = new ASTElseIfStatement(29);
		this.consumeToken(29);
		this.consumeToken(4);
		n.jjtAddChild(this.expression());
		this.consumeToken(5);
		this.consumeToken(36);
		SimpleNode bk1 = new ASTBlock(null, 0);
		// 文档贯通 形成链子结构
		n.jjtAddChild(bk1);
		this.sequenceStatement(bk1);
		// sequenceStatement stops at the kind 37 token without consuming it, leaving it for this
		// method to consume.
		this.consumeToken(37);
		return n;
	}

	/**
	 * Parses an else branch, which has no condition, only a block between kinds 36 and 37; the
	 * resulting node's single child is that block.
	 */
	private SimpleNode elseStatement() throws Exception {
		SimpleNode n = new ASTElseStatement(30);
		this.consumeToken(30);
		this.consumeToken(36);
		SimpleNode bk1 = new ASTBlock(null, 0);
		// 文档贯通 形成链子结构
		n.jjtAddChild(bk1);
		this.sequenceStatement(bk1);
		this.consumeToken(37);
		return n;
	}

	/**
	 * assignStatement ::= RONAME '=' expression
	 * 
	 * @return
	 * @throws Exception
	 */
	private SimpleNode assignStatement() throws Exception {
		ASTAssignment n = new ASTAssignment(27);
		// A target beginning with L_ names another column by title or alias and is stored by
		// position, so L_Total for a column at position 3 becomes "L_3". Other names are kept as
		// written.
		if(this.currentToken.image.startsWith("L_")){
			int x = this.findFieldIndexByName(this.currentToken.image.substring(2));
			n.setVariableName("L_"+x);
		}else{
			n.setVariableName(this.currentToken.image);
		}
		// The name token is consumed only after its image has been read, because consumeToken
		// clears currentToken.
		this.consumeToken(34);
		this.consumeToken(27);
		n.jjtAddChild(this.expression());
		return n;
	}

	/**
	 * printStatement ::= print '(' element ('+' element)* ')'
	 * 
	 * @return
	 * @throws Exception
	 */
	private SimpleNode printStatement() throws Exception {
		Token t = null;
		ASTOutPut out = new ASTOutPut(33);
		ASTContact s = new ASTContact(33);
		boolean isEnd = false;
		// Every element is added under the concatenation node s, and after each one the same node
		// is also appended to out. So out's children are s followed by the elements in order.
		out.jjtAddChild(s);
		this.consumeToken(33);
		this.consumeToken(4);
		while (!isEnd) {
			SimpleNode n = null;
			// Only constants and name-led factors are allowed as elements. An element such as a*b
			// fails when the closing kind 5 token is expected at the *.
			t = this.getCurrentToken();
			switch (t.kind) {
			case 9:
				n = new ASTConstant(9);
				((ASTConstant) n).setContent(t.image, 2);
				this.consumeToken(9);
				s.jjtAddChild(n);
				break;

			case 39:
				n = new ASTConstant(39);
				((ASTConstant) n).setContent(t.image, 1);
				this.consumeToken(39);
				s.jjtAddChild(n);
				break;

			case 40:
				n = new ASTConstant(40);
				((ASTConstant) n).setContent(t.image, 3);
				this.consumeToken(40);
				s.jjtAddChild(n);
				break;
			// 变量
			case 34:
				// factor handles field forms and method calls here the same way it does in
				// expressions.
				n = this.factor();
				s.jjtAddChild(n);
				break;

			default:
				if (t.kind > 0) {
					if(t.kind==5){
						throw new Exception("print括弧内打印内容不能为空");
					}else{
						throw new Exception("错误的打印元素 " + tokenImage[t.kind]);
					}
				} else if (t.kind <= 0) {
					throw new Exception("已经到文件尾且缺少匹配的内容");
				}
			}

			t = this.getCurrentToken();
			// Kind 13 joins elements, so three joined elements give s three children; any other
			// token ends the list and must be the closing kind 5.
			if (t.kind != 13) {
				isEnd = true;
			} else {
				consumeToken(13);
			}
			if (n != null) {
				out.jjtAddChild(n);
			}
		}

		this.consumeToken(5);
		return out;
	}

	/**
	 * 取一个语法对应的字符流标识
	 * 
	 * @return
	 * @throws Exception
	 */
	private Token getCurrentToken() throws Exception {
		// A token is pulled from ptm only when none is pending, so repeated calls return the same
		// token until consumeToken clears it.
		if (this.currentToken == null) {
			this.currentToken = ptm.getNextToken();
		}
		return this.currentToken;
	}

	/**
	 * statement ::= ifStatement | printStatement | assignStatement
	 * 
	 * @return
	 * @throws Exception
	 */
	public SimpleNode statement() throws Exception {
		Token t = this.getCurrentToken();
		SimpleNode n = null;
		switch (t.kind) {
		case 28:
			n = this.ifStatement();
			break;
		case 33:
			n = this.printStatement();
			break;
		// A statement that starts with a name is always parsed as an assignment, so a bare
		// variable or method call is rejected when the kind 27 token is missing.
		case 34:
			n = this.assignStatement();
			break;
		// Kind 37 returns null without consuming the token. This tells sequenceStatement that the
		// block has ended, so the enclosing if, elseif or else can consume it.
		case 37:
			break;
		default:
			// A kind of zero or less, the end of input, also falls through to return null and ends
			// the sequence.
			if (t.kind > 0) {
				throw new Exception("错误的语法 " + tokenImage[t.kind]);
			}
		}
		return n;
	}

	/**
	 * sequenceStatement ::= (statement)*
	 * 
	 * @param currentNode
	 * @throws Exception
	 */
	private void sequenceStatement(SimpleNode currentNode) throws Exception {
		// The first statement is added without a null check before the loop; later statements are
		// added until statement returns null.
		SimpleNode node0 = this.statement();
		boolean isEnd = false;
		if (currentNode != null) {
			currentNode.jjtAddChild(node0);
		}
		while (!isEnd) {
			SimpleNode tempNode = statement();
			if (tempNode != null) {
				currentNode.jjtAddChild(tempNode);
			} else {
				isEnd = true;
			}
		}
	}

	/**
	 * 消耗指定类型的标记，类型不符时抛出异常
	 * 
	 * @param tokenType
	 * @throws Exception
	 */
	private void consumeToken(int tokenType) throws Exception {
		Token t = this.getCurrentToken();
		// A mismatch names the expected token through tokenImage. On success only the lookahead is
		// cleared, and getCurrentToken reads the next token when it is needed.
		if (t.kind != tokenType) {
			throw new Exception("缺少标记符 " + tokenImage[tokenType] + " ");
		} else {
			this.currentToken = null;
		}
	}

	/**
	 * Reads a script file in 300-character chunks, parses it with no list and an empty column ID,
	 * renders the tree into a StringWriter with a QueryListContext and "GBK" as the encoding
	 * argument, then prints the result.
	 */
	private static void test() throws Exception {

		java.io.FileReader reader = new java.io.FileReader("d:\\test.txt");
		char[] buf = new char[300];
		int len = -1;
		StringBuffer temp = new StringBuffer();
		while ((len = reader.read(buf)) != -1) {
			temp.append(buf, 0, len);
		}

		java.io.StringWriter r = new java.io.StringWriter();

		QueryListContext q = new QueryListContext(null, null, null);

		SimpleNode n = new ListFieldParser().parse(temp.toString(), null, "");
		n.render(q, r, "GBK");

		System.out.println(r.toString());
	}

	/**
	 * Runs test when the class is started directly.
	 */
	public static void main(String args[]) throws Exception {
		test();
	}

}
