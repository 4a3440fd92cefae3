/*
 * Lexical token with a public kind code and image text; newToken sets only the kind and leaves
 * image null.
 */
package net.gartania.engine.node;

/**
 * 词法单元，由ParserTokenManager生成
 */
public class Token {

	/**
	 * 类型，见I_ParserConstant
	 */
	public int kind;

	/**
	 * 内容
	 */
	public String image;

	/**
	 * 生成指定类型的Token
	 */
	public static Token newToken(int ofKind) {
		Token t = new Token();
		t.kind = ofKind;
		return t;
	}
}
