/*
 * Integer codes for the tokens of a small scripting language, the display text for each code, and
 * the states of a scanner's state machine.
 */
package net.gartania.engine.node;

public interface I_ParserConstant {

	// 一般常量
	int EOF = 0;
	int LBRACKET = 1;
	int RBRACKET = 2;
	int COMMA = 3;
	int LPAREN = 4;
	int RPAREN = 5;
	int WHITESPACE = 8;
	int STRING_LITERAL = 9;
	int TRUE = 10;
	int FALSE = 11;
	int NEWLINE = 12;
	// 数学符号
	int PLUS = 13;
	int MINUS = 14;
	int MULTIPLY = 15;
	int DIVIDE = 16;
	int MODULUS = 17;
	// 逻辑符号
	int LOGICAL_AND = 18;
	int LOGICAL_OR = 19;
	int LOGICAL_LT = 20;
	int LOGICAL_LE = 21;
	int LOGICAL_GT = 22;
	int LOGICAL_GE = 23;
	int LOGICAL_EQUALS = 24;
	int LOGICAL_NOT_EQUALS = 25;
	int LOGICAL_NOT = 26;
	// 逻辑语句
	int EQUALS = 27;
	/**
	 * Shares code 27 with EQUALS, so the two cannot be told apart by value.
	 */
	int OUTPUT_STATEMENT = 27; //同EQUALS意义相同
	int IF_STATEMENT = 28;
	int ELSEIF_STATEMENT = 29;
	int ELSE_STATEMENT = 30;
	int FOR_STATEMENT = 31;
	int WHILE_STATEMENT = 32;
	int PRINT_STATEMENT = 33;

	int IDENTIFIER = 34;
	int DOT = 35;
	int LCURLY = 36;
	int RCURLY = 37;
	int SEMI = 38;
	int NUMBER = 39;
	int FLOAT = 40;

	/**
	 * Indexed by token code, so entry 13 is + to match PLUS and entry 40 is <FLOAT>. Entries 6 and
	 * 7 have no named constant.
	 */
	String[] tokenImage = {
						  "<EOF>", "[", "]", ",", "(", ")", "\\\\\\\\", "\\\\",
						  "<WHITESPACE>", "<STRING_LITERAL>", "true",
						  "false", "<NEWLINE>",
						  "+", "-", "*", "/", "%", "&&", "||", "<", "<=", ">",
						  ">=", "==", "!=", "!", "=", "if", "else if", "else",
						  "for", "while", "print",
						  "<IDENTIFIER>", ".", "{", "}", ";", "<NUMBER>",
						  "<FLOAT>"
	};

	// 定义状态机
	int STATE_START = 0;
	int STATE_IN_INID = 1;
	int STATE_IN_DIGIT = 2;
	int STATE_IN_STRING = 3;
	int STATE_IN_FLOAT = 4;
	/**
	 * Set well apart from the working states 0 to 4.
	 */
	int STATE_DONE = 100;

}
