/*
 * Splits a source string into Token objects one call at a time, using a character state machine
 * whose position, state and pending token type live in fields shared by every helper. getNextToken
 * drives _getNextToken, which reads characters until the state reaches 100 or input ends, then
 * builds the token either from the span previousPoint..currentPoint or from tokenImage. Helpers
 * that must look one character ahead step back with unGetChar, so that character starts the next
 * token. In mixed-script mode, text outside <% %> markers is returned as kind 9 tokens and only
 * text inside is tokenized.
 */
package net.gartania.engine.node;

import java.io.FileReader;

public class ParserTokenManager implements I_ParserConstant {

	/**
	 * 所解析的Token
	 */
	private Token previousToken = null;
	/**
	 * getNextToken keeps these one call apart; after the first call both refer to the same token.
	 */
	private Token currentToken = null;

	/**
	 * 是否混合脚本
	 */
	private boolean isMixedScript = false;

	/**
	 * 当前正在解析的语句内容
	 */
	private String content = null;

	/**
	 * 当前解析的位置
	 */
	private int currentPoint = 0;

	/**
	 * 前一个位置
	 */
	private int previousPoint = 0;

	/**
	 * 当前字符
	 */
	private char currentChar = 0;

	/**
	 * 生成的token类型
	 */
	private int tokenType = 0;

	/**
	 * 初始状态，为0
	 */
	private int state = 0;

	/**
	 * Steps back one character so the character that ended a token is read again as the start of
	 * the next one; the position never goes below 0.
	 */
	private void unGetChar() {
		if (currentPoint > 0) {
			currentPoint--;
		}
	}

	public ParserTokenManager(String c) {
		content = c;
	}

	/**
	 * Must be called before the first getNextToken: scanning then starts outside any script, so
	 * text up to the first <% comes back as a text token.
	 */
	public void setMixedScript() {
		isMixedScript = true;
		isInScript = false;
	}

	/**
	 * 是否在脚本里
	 */
	private boolean isInScript = true;

	/**
	 * 上一个脚本结束的位置
	 */
	private int lastScriptEndPos = 0;

	/**
	 * 取得下一个代码token，并设置相应的前一个、当前token
	 * 
	 * @return
	 * @throws Exception
	 */
	public final Token getNextToken() throws Exception {
		Token t = _getNextToken();

		// On the first call there is no earlier token, so both fields end up pointing at the first
		// one.
		if (previousToken == null) {
			previousToken = t;
		} else {
			previousToken = currentToken;
		}

		currentToken = t;
		return t;
	}

	public final Token getPreviousToken() throws Exception {
		return previousToken;
	}

	/**
	 * 取得下一个token
	 * 
	 * @return
	 * @throws Exception
	 */
	private final Token _getNextToken() throws Exception {
		boolean isEof = false;

		// Past the end of input every call yields a kind 0 token, which test uses as its stop
		// signal.
		if (content == null || (currentPoint >= content.length())) {
			Token t = Token.newToken(0);
			t.kind = 0;
			return t;
		}

		int totalLen = content.length();
		tokenType = 0;

		// 开始解析代码
		while (!isEof && state != 100) {
			// 若未结束，则取得下一个字符
			if (currentPoint < totalLen) {
				currentChar = content.charAt(currentPoint++);
			} else {
				isEof = true;
				break;
			}
			// 若为混合脚本，则首先要判断是否在脚本里
			if (isMixedScript) {
				switch (currentChar) {
				case '%': {
					// On %> inside a script, currentPoint moves past '>' and lastScriptEndPos
					// records where the following text begins. changeState then closes any
					// identifier or number in progress, whose image still ends with %> and is
					// trimmed below.
					if ((isInScript) && (currentPoint < totalLen)
							&& content.charAt(currentPoint) == '>') {
						// 找到脚本结束标记了
						lastScriptEndPos = ++currentPoint;
						isInScript = false;
						// 根据当前状态确定正在解析的token类型
						changeState();
						// 跳出，下边会生成对应的token
						continue;

					}

					break;
				}
				case '<':
					// <% while already inside a script is an error. Otherwise any text since
					// lastScriptEndPos is returned first as kind 9 (for 'Hi <%' the image is 'Hi
					// '), and '%' is skipped so the next call starts inside the script.
					if (currentPoint < totalLen
							&& content.charAt(currentPoint) == '%') {
						if (isInScript) { // 表示前面已经解析到了脚本开始标记
							throw new Exception("没有闭合的%>标记");
						}

						isInScript = true;
						if ((currentPoint - 1) > lastScriptEndPos) {
							// 表示当前终止为脚本开始标记
							Token t = Token.newToken(0);
							t.kind = 9;
							t.image = content.substring(lastScriptEndPos,
									currentPoint - 1);
							state = 0;
							currentPoint++;
							return t;
						} else {
							// 跳过脚本开始标记
							currentPoint++;
							continue;
						}
					}
					break;
				}
			}

			// Outside a script, characters only advance the position; the text is cut out later by
			// index.
			if (!isInScript) {
				continue;
			}

			// State 0 is idle, 1 is identifier, 2 is integer, 3 is quoted string, 4 is digits
			// after a decimal point, and 100 means the token is complete.
			switch (state) {
			case 0: {
				if (isAlphabet(currentChar)) { // 表示当前以字母开头
					// 变量名起始位置
					previousPoint = currentPoint - 1;
					state = 1;
				} else if (isDigit(currentChar)) {// 表示当前以数字开头
					// 数字起始位置
					previousPoint = currentPoint - 1;
					state = 2;
				} else if (currentChar == '\t' || currentChar == ' '
						|| currentChar == '\r' || currentChar == '\n') {
					// 继续，不做任何处理，丢弃这些字符
				} else if (currentChar == '"') {
					// 双引号字符串的开始
					previousPoint = currentPoint - 1;
					state = 3;

				} else {
					doForSpecialChar_0(currentChar);

				}

				break;
			}
			case 1: {
				// The terminating character is pushed back, so for 'ab+1' the image is 'ab' and
				// '+' starts the next token.
				if (isAlphabet(currentChar) || isDigit(currentChar)) {
					// 当前字母或者数据，则继续
				} else {
					// 至此，表示已经解析完了一个变量名
					tokenType = 34;
					state = 100;
					// 不是字母和数字类型，则需要回滚一个字符
					unGetChar();
				}

				break;
			}
			case 2: {
				// A '.' after digits switches to the fraction state, so '3.14' becomes kind 40;
				// '3.' followed by a space is also kind 40, with image '3.'.
				if (currentChar == '.') {
					state = 4;
				} else if (isDigit(currentChar)) {
					// 当前字符串还是数字
				} else {
					// 至此，表示已经解析完一个整数
					tokenType = 39;
					state = 100;
					// 不是数字，则需要回滚一个字符
					unGetChar();
				}
				break;
			}
			case 3: {
				// A raw line break or a quote counts only when the character before it is not a
				// backslash. A raw line break stops the scan with type -1, while an unescaped
				// quote completes the string.
				if ((currentChar == '\r' || currentChar == '\n')
						&& (currentPoint >= 2)
						&& (content.charAt(currentPoint - 2) != '\\')) {
					// 表示双引号字符串中不能有回车或换行
					// 但是希望可以用\r或\n来表示
					tokenType = -1;
					state = 100;
				} else if (currentChar == '"' && (currentPoint >= 2)
						&& (content.charAt(currentPoint - 2) != '\\')) {
					// 至此，表示双引号字符串接收完毕
					tokenType = 9;
					state = 100;
				}

				break;
			}
			case 4: {
				if (!isDigit(currentChar)) {
					tokenType = 40;
					state = 100;
					unGetChar();
				}
				break;
			}
			}
		}

		// Text after the last %> with no further <% is returned whole as kind 9.
		if (isMixedScript && (!isInScript) && isEof) {
			if (currentPoint > lastScriptEndPos) {
				Token t = Token.newToken(0);
				t.kind = 9;
				t.image = content.substring(lastScriptEndPos, currentPoint);
				// 置为0
				state = 0;

				return t;
			}
		} else if (isEof && (state != 0 && state != 100)) {
			// 表示结束时，并没有正常的解析当前的字符
			changeState();
		}

		// 置为0
		state = 0;

		// Zero or -1 means no valid token: an unknown character, a lone & or |, or a broken
		// string. For these the newToken(-1) result is returned without kind or image being set
		// here.
		if (tokenType > 0) {
			Token t = Token.newToken(tokenType);
			t.kind = tokenType;
			if (tokenType == 34 || tokenType == 39
					|| tokenType == 40) {
				// 将Token的image设为变量名，整数，浮点数
				t.image = content.substring(previousPoint, currentPoint);
				// A token closed by %> has its span running through that marker, so the two marker
				// characters are cut off.
				if (isMixedScript && t.image.endsWith("%>")) {
					t.image = t.image.substring(0, t.image.length() - 2);
				}

				if (tokenType == 34) {
					this.findKeyword(t);
				}
			} else if (tokenType == 9) {
				// The image drops the quotes. Then the two-character escapes \r and \n become real
				// CR and LF, and every remaining backslash is removed, so source a\"b yields a"b.
				if ((previousPoint + 1) <= (currentPoint - 1)) {
					t.image = content.substring(previousPoint + 1,
							currentPoint - 1);
					t.image = t.image.replaceAll("\\\\r", "\r");
					t.image = t.image.replaceAll("\\\\n", "\n");
					t.image = t.image.replaceAll("\\\\", "");
				}
			} else {
				// Punctuation and operator tokens take their fixed text from tokenImage.
				t.image = tokenImage[tokenType];
			}
			return t;

		} else {
			return Token.newToken(-1);
		}
	}

	/**
	 * Maps an unfinished state to its token type, so a token cut off by %> or by end of input can
	 * still be emitted. From state 0 it leaves tokenType at -1 and the state unchanged.
	 */
	private void changeState() {
		tokenType = -1;
		switch (state) {
		case 1: { // 至此，表示已经解析完了一个变量名
			tokenType = 34;
			break;
		}
		case 2: {
			// 至此，表示已经解析完一个整数
			tokenType = 39;
			break;
		}
		case 3: {
			tokenType = 9;
			break;
		}
		case 4: {

			tokenType = 40;
			break;
		}

		}

		if (tokenType > 0) {
			state = 100;
		}
	}

	/**
	 * 处理保留字
	 * 
	 * @param t
	 */
	private void findKeyword(Token t) {
		// An identifier equal to one of these tokenImage entries takes that entry's kind; any
		// other identifier keeps kind 34.
		if (t.image.equals(tokenImage[28])) {
			t.kind = 28;
		} else if (t.image.equals(tokenImage[30])) {
			// When the word at index 30 is followed, after space characters only, by 'if', the two
			// merge into one kind 29 token and currentPoint skips past 'if'.
			int x;
			for (x = currentPoint; x < content.length()
					&& content.charAt(x) == ' '; x++) {
			}
			if (x <= content.length() - 2 && content.charAt(x) == 'i'
					&& content.charAt(x + 1) == 'f') {
				t.kind = 29;
				t.image = tokenImage[29];
				currentPoint = x + 2;
				return;
			}
			t.kind = 30;
		} else if (t.image.equals(tokenImage[31])) {
			t.kind = 31;
		} else if (t.image.equals(tokenImage[32])) {
			t.kind = 32;
		} else if (t.image.equals(tokenImage[33])) {
			t.kind = 33;
		} else if (t.image.equals(tokenImage[10])) {
			t.kind = 10;
		} else if (t.image.equals(tokenImage[11])) {
			t.kind = 11;
		}

	}

	/**
	 * Single-character punctuation completes at once. Characters that may begin a two-character
	 * operator go to doForSpecialChar_1, and any other character yields type -1 and is consumed.
	 */
	private void doForSpecialChar_0(char c) {
		switch (c) {
		case '[': {
			tokenType = 1;
			state = 100;
			break;
		}
		case ']': {
			tokenType = 2;
			state = 100;
			break;
		}
		case '(': {
			tokenType = 4;
			state = 100;
			break;
		}
		case ')': {
			tokenType = 5;
			state = 100;
			break;
		}
		case ',': {
			tokenType = 3;
			state = 100;
			break;
		}
		case '+': {
			tokenType = 13;
			state = 100;
			break;
		}
		case '-': {
			tokenType = 14;
			state = 100;
			break;
		}
		case '*': {
			tokenType = 15;
			state = 100;
			break;
		}
		case '/': {
			tokenType = 16;
			state = 100;
			break;
		}
		case '%': {
			tokenType = 17;
			state = 100;
			break;
		}
		case '&':
		case '|':
		case '=':
		case '!':
		case '<':
		case '>': {
			doForSpecialChar_1(c);

			break;
		}
		case ';': {
			tokenType = 38;
			state = 100;
			break;

		}
		case '.': {
			tokenType = 35;
			state = 100;
			break;
		}
		case '{': {
			tokenType = 36;
			state = 100;
			break;
		}
		case '}': {
			tokenType = 37;
			state = 100;
			break;
		}
		default: {
			tokenType = -1;
			state = 100;
			break;
		}
		}
	}

	/**
	 * 处理由一到两个字符组成的操作符
	 * 
	 * @param c0
	 */
	private void doForSpecialChar_1(char c0) {
		// When the operator is the last character, state becomes 100 with tokenType unchanged, so
		// no operator token is produced for it.
		if (content == null || (currentPoint >= content.length())) {
			Token t = Token.newToken(0);
			t.kind = 0;
			state = 100;
			return;
		}

		// Reads one character ahead; if it does not complete a pair, it is pushed back.
		currentChar = content.charAt(currentPoint++);

		switch (c0) {
		case '&': {
			// '&' and '|' are valid only when doubled; a single one yields -1.
			if (currentChar == '&') {
				this.tokenType = 18;
			} else {
				tokenType = -1;
				// 应该保留给下次处理
				unGetChar();
			}
			state = 100;
			break;
		}
		case '|': {
			if (currentChar == '|') {
				this.tokenType = 19;
			} else {
				tokenType = -1;
				// 应该保留给下次处理
				unGetChar();
			}
			state = 100;
			break;

		}
		// =, !, < and > are valid alone (27, 26, 20, 22) and with a following '=' (24, 25, 21,
		// 23).
		case '=': {
			if (currentChar == '=') {
				this.tokenType = 24;
			} else {
				tokenType = 27;
				// 应该保留给下次处理
				unGetChar();
			}
			state = 100;
			break;
		}
		case '!': {
			if (currentChar == '=') {
				this.tokenType = 25;
			} else {
				tokenType = 26;
				// 应该保留给下次处理
				unGetChar();
			}
			state = 100;
			break;

		}
		case '<': {
			if (currentChar == '=') {
				this.tokenType = 21;
			} else {
				tokenType = 20;
				// 应该保留给下次处理
				unGetChar();
			}
			state = 100;
			break;
		}
		case '>': {
			if (currentChar == '=') {
				this.tokenType = 23;
			} else {
				tokenType = 22;
				// 应该保留给下次处理
				unGetChar();
			}
			state = 100;
			break;

		}
		}

	}

	private static boolean isDigit(char c) {
		if (c >= '0' && c <= '9') {
			return true;
		}
		return false;
	}

	private static boolean isAlphabet(char c) {
		// Any character above 255 counts as a letter, as do '_', '$' and '^', so such characters
		// can form identifiers.
		if (c > 255 || ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))
				|| c == '_' || c == '$' || c == '^') {
			return true;
		}
		return false;
	}

	/**
	 * Reads a whole file into a string and prints the kind, tokenImage text and image of each
	 * token until kind 0; a -1 kind prints a blank line instead.
	 */
	private static void test() throws Exception {
		FileReader reader = new FileReader("d:\\test.txt");
		char[] buf = new char[300];
		int len = -1;
		StringBuffer temp = new StringBuffer();
		while ((len = reader.read(buf)) != -1) {
			temp.append(buf, 0, len);
		}

		ParserTokenManager p = new ParserTokenManager(temp.toString());

		Token t = null;
		while ((t = p.getNextToken()).kind != 0) {
			if (t.kind != -1) {

				System.out.print("" + t.kind + ",");
				System.out.print("" + tokenImage[t.kind] + ",");
				System.out.println(t.image);

			} else {
				System.out.println();
			}
		}
	}

	public static void main(String[] args) throws Exception {
		ParserTokenManager.test();
	}
}
