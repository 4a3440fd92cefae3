/*
 * Buffers an InputStream in one byte array, readBuffer, whose unread bytes lie between head and
 * tail. It serves single bytes, CR LF terminated lines, or everything up to a given delimiter.
 * Every reader refills the array from offset 0 once head reaches tail, so all readers share head,
 * tail and eof and may be mixed freely. The delimiter readers keep the last few bytes of a load in
 * a small side array, so a delimiter and the CR LF before it can straddle two loads and still be
 * cut from the result.
 */
package net.sylaria.common.upload;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>
 * Title:输入类
 * </p>
 * 
 * <p>
 * Description:读取输入流工具类
 * </p>
 */

public class BaseIOInput {

    /** 内部输入流对象 */
    private InputStream mailInput = null;

    /** 输入流读入的缓冲数据大小 */
    private static final int SAVE_BUFFER_SIZE = 524288; // 512k

    /** 临时使用缓冲区 */
    private static final int TEMP_BUFFER_SIZE = 8192;

    /** 输入流读取的数据头位置 */
    private int head;

    /** 输入流读取的数据尾位置 */
    private int tail;

    /** 实际的指针（用于个别方法中） */
    private int mPointer;

    /** 输入流读入的缓冲数组 */
    private byte[] readBuffer = null;

    /** 用于readline时采用 */
    private byte[] tempLineBuffer = new byte[TEMP_BUFFER_SIZE];

    /** 是否已经到尾 */
    private boolean eof;

    /** 两个分隔符：回车(0x0d)和换行(0x0a) */
    private static final byte[] CRLF = new byte[] { 0x0d, 0x0a };

    /** 开始检测的位置 0或1 */
    private int startPos = 0;

    /** 重复字节的个数(快速读取) */
    private int repeatLen = 0;

    /**
     * 设置startPos
     * 
     * @param startPos
     */
    void setStartPos(int startPos) {
	this.startPos = startPos;
    }

    /**
     * 设置重复字节的个数(快速读取)
     * 
     * @param repeatLen
     */
    void setRepeatLen(int repeatLen) {
	// A positive repeatLen routes readByDelimiter2 to the fastSkip reader; it is the length of the
	// run of identical leading delimiter bytes that fastSkip looks for.
	this.repeatLen = repeatLen;
    }

    /**
     * 构造函数
     * 
     * @param in
     *            输入流
     */
    public BaseIOInput(InputStream in) {
	// tail starts at 0, so head == tail makes the first read of any kind fill the buffer.
	this.readBuffer = new byte[SAVE_BUFFER_SIZE];
	this.mailInput = in;
	// 读取数据的头位置，初始化为0
	this.head = 0;
	// 初始化为未读到文件
	this.eof = false;
    }

    /**
     * 构造函数，用户指定缓冲区大小(调试时用)
     * 
     * @param in
     *            输入流
     * @param bufferSize
     *            缓冲区大小
     */
    BaseIOInput(InputStream in, int bufferSize) {
	this.readBuffer = new byte[bufferSize];
	System.out.println(new StringBuffer("Buffer Size:").append(bufferSize)
		.toString());
	this.mailInput = in;
	this.head = 0;
	this.eof = false;
    }

    /**
     * 判断是否到达流结尾
     * 
     * @return 是否到达流结尾
     */
    public boolean eof() {
	return eof;
    }

    /**
     * 读一个byte
     * 
     * @return
     * @throws Exception
     */
    public byte readByte() throws Exception {
	// 到达缓冲区结尾时，重新读
	if (head == tail) {
	    // End of stream is signalled by an exception rather than a return value, since every byte
	    // value is a valid result.
	    head = 0;
	    tail = mailInput.read(readBuffer);

	    // 输入流结尾时，抛出异常
	    if (tail == -1) {
		throw new Exception("读取完成!");
	    }
	}

	// 返回数据
	return readBuffer[head++];
    }

    /**
     * 读一个byte
     * 
     * @param headForward
     * @return
     * @throws Exception
     */
    public byte readByte(boolean headForward) throws Exception {
	// 每次读取的字节数
	int perReadBytes = 0;
	// 不前移读取位置或到达缓冲区结尾时，重新读
	if (!headForward || head == tail) {
	    // While space remains after tail, new data is appended there so unread bytes keep their
	    // positions; only a full buffer is reloaded from offset 0.
	    if (tail < SAVE_BUFFER_SIZE) {
		perReadBytes = this.mailInput.read(this.readBuffer, tail,
			SAVE_BUFFER_SIZE - tail);

		tail += perReadBytes;

	    } else {
		// 读新数据
		head = 0;
		perReadBytes = this.mailInput.read(this.readBuffer);
		tail = perReadBytes;
	    }

	    // 输入流结尾时，抛出异常
	    if (perReadBytes == -1) {
		throw new Exception("读取完成!");
	    }
	}

	// 返回数据
	if (headForward) {
	    return readBuffer[head++];
	} else {
	    // With headForward false the call only pulls more data into the buffer and consumes
	    // nothing.
	    return -1;
	}
    }

    /**
     * 读取一行（以回车/换行结束）
     * 
     * @return 一行内容
     */
    public byte[] readLine() {
	// 返回的结果byte数组
	byte[] aLineBytes = null;

	// j counts CR LF bytes matched in a row, pointer marks where the line starts in readBuffer,
	// and lineCount is how many line bytes are already saved in tempLineBuffer.
	int i = 0;
	int j = 0;
	int pointer = this.head;
	int lineCount = 0;

	try {
	    // 到达流结尾时直接跳出，不再处理行尾
	    lineRead: {
		do {
		    if (this.eof)
			break lineRead;

		    if (this.head != this.tail) {

			// A mismatch resets j, so the search restarts at the next byte; the outer loop ends
			// only when j reaches 2.
			while (j < 2 && this.head < this.tail)
			    // 当前空间读取查找结尾
			    if (this.readBuffer[head++] != CRLF[j++]) {
				j = 0;
				break;
			    }

		    } else {
			// Buffer exhausted mid-line: save what was scanned, including a trailing CR, before
			// the reload overwrites it.
			i = head - pointer;

			if (i > 0) {
			    System.arraycopy(this.readBuffer, pointer,
				    this.tempLineBuffer, lineCount, i);
			    lineCount += i;
			}

			this.head = 0;
			pointer = 0;
			this.tail = this.mailInput.read(this.readBuffer);

			if (this.tail == -1) {
			    this.eof = true;
			    break lineRead;
			}
		    }
		}
		// 查找结尾
		while (j != 2);

		// head is now just past LF. When CR and LF are both in this load, the rest of the line is
		// head - pointer - 2 bytes; e.g. pointer 0 and ab CR LF give head 4 and 2 bytes. head 1
		// means LF opened this load and the CR was saved with the previous one, so lineCount drops
		// by one.
		if (head > 1) {
		    // 删除换行符
		    i = head - pointer - 2;

		    if (i > 0)
			System.arraycopy(this.readBuffer, pointer,
				this.tempLineBuffer, lineCount, i);
		    lineCount += i;
		} else if (head == 1) {
		    lineCount--;
		}

		j = 0;
	    }
	} catch (Exception ex) {
	    this.eof = true;
	}

	// 构造返回长度为lineCount的字节数组
	if (lineCount > 0) {
	    // lineCount 0 yields null for a blank line and at end of stream alike; only eof() tells
	    // them apart. Errors above set eof but still return the bytes already collected.
	    aLineBytes = new byte[lineCount];

	    System.arraycopy(this.tempLineBuffer, 0, aLineBytes, 0, lineCount);
	}

	return aLineBytes;
    }

    /**
     * Counts how many bytes after delimiter[0] repeat it in a row; only five or more identical
     * leading bytes enable the fast path. E.g. six equal bytes give len 5 and repeatLen 6, while
     * four leave repeatLen unchanged.
     */
    void parseDelimiter(byte[] delimiter) {
	int len = 0;

	// 统计分隔符开头连续相同字节的个数
	for (int i = 1; i < delimiter.length
		&& (delimiter[i] == delimiter[0]); i++) {
	    len++;
	}

	if (len >= 4) {
	    this.repeatLen = len + 1;
	}
    }

    /**
     * 快速读取
     * 
     * @param baos
     * @param delimiter
     * @param buf
     * @return
     */
    private int fastSkip(OutputStream baos, byte[] delimiter, byte[] buf)
	    throws Exception {
	// matchLen counts delimiter[startPos] bytes behind head, matchLen0 those from head forward,
	// and matchLen1 those at the start of buf from index 2. A run is found when the three sum to
	// repeatLen. remainLen is how many bytes of the previous load are held in buf.
	int matchLen = 0;
	int matchLen0 = 0;
	int matchLen1 = 0;
	int pointer = this.head;
	int remainLen = 0;

	// 记录缓冲开始位置
	this.mPointer = pointer;

	while (!this.eof) {

	    if (this.head < this.tail) {
		if (this.readBuffer[head] != delimiter[this.startPos]
			&& matchLen == 0) {
		    if (matchLen > 0)
			matchLen = 0;
		} else {

		    matchLen0 = 0;

		    matchLen1 = 0;

		    if (matchLen == 0 && remainLen > 2) {
			for (int i = 2; i < remainLen; i++) {
			    if (buf[i] == delimiter[this.startPos]) {
				matchLen1++;
			    } else {
				if (matchLen1 > 0)
				    matchLen1 = 0;

				break;
			    }
			}
		    }

		    if (matchLen == 0) {
			for (int i = 1; this.head - i >= 0
				&& i < this.repeatLen
				&& this.readBuffer[this.head - i] == delimiter[this.startPos]; i++) {
			    matchLen++;
			}
		    }

		    for (int i = 0; this.head + i < this.tail
			    && i < this.repeatLen; i++) {
			if (this.readBuffer[this.head + i] == delimiter[this.startPos]) {
			    matchLen0++;
			} else {
			    if (matchLen > 0) {
				if (matchLen0 + matchLen + matchLen1 < this.repeatLen)
				    matchLen = 0;
			    }

			    break;
			}
		    }

		    if (matchLen + matchLen0 + matchLen1 == this.repeatLen) {
			// 合并三个间隔符
			this.head += matchLen0;

			if (matchLen1 > 0) {
			    // 加上头尾1个分界符的长度
			    remainLen = remainLen - matchLen1 - 2;

			    break;
			} else {
			    if (this.head <= this.repeatLen) {
				remainLen = remainLen - (this.repeatLen - head)
					- 2;
			    } else if (this.head == this.repeatLen + 1) {
				remainLen--;
			    }

			    if (remainLen != 0) {
				if (remainLen > 0) {
				    baos.write(buf, 0, remainLen);
				}

				remainLen = 0;
			    }
			}

			break;
		    }

		    matchLen += matchLen0;
		}

		// Stepping by repeatLen cannot jump over a run of repeatLen equal bytes, since any such
		// run contains a sampled position, which then counts backward and forward.
		this.head += this.repeatLen;
	    } else {
		// 一次循环的最后，剩余数据写入输出流
		if (remainLen > 0) {
		    baos.write(buf, 0, remainLen);
		}

		remainLen = 0;

		if (matchLen > 0) {
		    // 填写尾部连续相同的分隔符
		    remainLen = 2 + matchLen;
		} else if (pointer != this.tail) {
		    remainLen = this.tail - (this.head - this.repeatLen) + 1;
		}

		if (remainLen > 0)
		    System.arraycopy(this.readBuffer,
			    this.tail - remainLen, buf, 0, remainLen);

		if (this.tail - remainLen - pointer > 0)
		    baos.write(this.readBuffer, pointer, this.tail - remainLen
			    - pointer);

		// A run in progress resumes counting at the new load's first byte; otherwise head keeps
		// its overshoot past tail so the stride stays aligned.
		if (matchLen > 0) {
		    head = 0;
		} else
		    this.head = this.head - this.tail;

		mPointer = 0;

		this.tail = this.mailInput.read(this.readBuffer);

		pointer = 0;

		if (this.tail == -1) {
		    this.eof = true;
		}
	    }
	}

	// 返回剩余的数据
	return remainLen;
    }

    /**
     * 快速读数据方法(预处理)
     * 
     * @param delimiter
     *            分隔符
     * @return 输出数据
     */
    private byte[] readByDelimiter0(byte[] delimiter) {
	if (delimiter == null || delimiter.length == 0)
	    return null;

	// 获取delimiter长度
	int delimiterLen = delimiter.length;
	// 检查匹配的临时数组
	byte[] remainByte = new byte[delimiterLen + 2];
	// 检查数组长度
	int remainLen = 0;
	// 检查数组长度
	int exRemainLen = 0;

	int i = 0;

	// 获取读取下来的数据
	ByteArrayOutputStream baos = new ByteArrayOutputStream();

	try {
	    while (!eof) {
		// 比较大小，因为逗号分界符有可能很多
		// 如果读到的每次和分界文件达不到n个分界符，则立刻输出
		// 快速跳过
		i = repeatLen;

		// 快速跳过
		remainLen = fastSkip(baos, delimiter, remainByte);

		// 相差delimiterLen - repeatLen个分隔符
		for (; i < delimiterLen; i++) {
		    // 读到末尾
		    if (head >= tail) {
			// 输出数据
			exRemainLen = tail - i - 2 - this.mPointer;

			// 添加和当前剩余数据相关数据
			if (exRemainLen > 0) {
			    // Load ran out during the byte-by-byte match. Write data up to the i matched bytes
			    // and the two before them, and keep those i + 2 bytes in case the match completes
			    // in the next load.
			    baos.write(this.readBuffer, this.mPointer,
				    exRemainLen);

			    System.arraycopy(this.readBuffer, tail - i - 2,
				    remainByte, 0, i + 2);

			    exRemainLen = i + 2;
			}

			// 重新读取数据
			this.head = 0;
			this.tail = this.mailInput.read(this.readBuffer);

			this.mPointer = 0;

			if (this.tail == -1) {
			    eof = true;
			    break;
			}
		    }

		    if (readBuffer[head++] != delimiter[i])
			break;
		}

		// 找到匹配分隔符,则数据跳出，未找到分隔符，
		if (i == delimiterLen) {
		    // 保存当前分隔符文件之前数据
		    if (remainLen > 0) {
			baos.write(remainByte, 0, remainLen);
		    }

		    if (head - i - 2 - this.mPointer > 0)
			baos.write(this.readBuffer, this.mPointer, head - i - 2
				- this.mPointer);

		    // 检查是否到达结尾，个字段以--结尾
		    if (head + 1 < tail && readBuffer[head] == 45
			    && readBuffer[head + 1] == 45) {
			// Two hyphen bytes (45) right after the delimiter mark the closing one, so eof stops
			// further part reads.
			eof = true;
		    }
		    break;
		} else {
		    // 保存当前可能匹配数据至baos
		    // 比较准备数据
		    if (exRemainLen > 0) {
			baos.write(remainByte, 0, exRemainLen);
		    } else if (remainLen > 0) {
			baos.write(remainByte, 0, remainLen);
		    }

		    // 接着读取数据
		    if (head - this.mPointer > 0)
			baos.write(this.readBuffer, this.mPointer, head
				- this.mPointer);
		}
	    }
	} catch (Exception ex) {
	    ex.printStackTrace();
	    eof = true;
	}

	return baos.toByteArray();
    }

    /**
     * 生成byte数组，填充到目标字符串中(预处理)
     * 
     * @param delimiter
     *            分隔符
     * @return 读取流内容
     */
    public byte[] readByDelimiter2(byte[] delimiter) {
	// Both readers return the bytes before the CR LF that precedes the delimiter and leave head
	// just past the delimiter. They return null only for a null or empty delimiter, and an empty
	// array when nothing precedes it.
	if (repeatLen > 0)
	    return readByDelimiter0(delimiter);
	else
	    return readByDelimiter1(delimiter);
    }

    /**
     * 生成byte数组，填充到目标字符串中
     * 
     * @param delimiter
     *            分隔符
     * @return 读取流内容
     */
    private byte[] readByDelimiter1(byte[] delimiter) {
	if (delimiter == null || delimiter.length == 0)
	    return null;
	// 获取delimiter长度
	int delimiterLen = delimiter.length;
	// 检查匹配的临时数组
	byte[] remainByte = new byte[delimiterLen + 1];
	// 检查数组长度
	int remainLen = 0;
	int pointer = this.head;
	int i = 0;

	// 获取读取下来的数据
	ByteArrayOutputStream baos = new ByteArrayOutputStream();

	try {
	    while (!eof) {
		for (i = 0; i < delimiterLen; i++) {
		    // 读到末尾
		    if (head == tail) {
			// Load ran out with i delimiter bytes matched. Write all but the last i + 2 bytes and
			// keep those in remainByte, as they may be CR LF plus a delimiter start that completes
			// in the next load. If fewer than i + 2 bytes arrived since pointer, i + 1 are kept.
			if (pointer != tail) {
			    // 写入剩余数据
			    if (remainLen > 0) {
				baos.write(remainByte, 0, remainLen);
				remainLen = 0;
			    }

			    if (head - pointer - i - 2 > 0)
				baos.write(readBuffer, pointer, head - pointer
					- i - 2);

			    if (head - i - 2 >= pointer) {
				System.arraycopy(readBuffer, head - i - 2,
					remainByte, 0, i + 2);
				remainLen = i + 2;
			    } else {
				System.arraycopy(readBuffer, head - i - 1,
					remainByte, 0, i + 1);
				remainLen = i + 1;
			    }
			}

			head = 0;
			pointer = 0;

			tail = mailInput.read(readBuffer);

			if (tail == -1) {
			    eof = true;
			    break;
			}
		    }

		    if (readBuffer[head++] != delimiter[i])
			break;
		}

		// 找到匹配分隔符
		if (i >= delimiterLen) {
		    i = delimiterLen;

		    // 保存当前分隔符文件之前数据
		    if (remainLen > 0) {
			// The delimiter began in the held-back bytes. If head <= i, its first i - head bytes
			// plus CR LF sit in remainByte and are trimmed; if head is i + 1, only the CR is
			// there.
			if (i >= head) {
			    remainLen = remainLen - (i - head) - 2;
			} else if (i + 1 == head) {
			    remainLen--;
			}
			if (remainLen > 0)
			    baos.write(remainByte, 0, remainLen);
		    }

		    // 当前缓冲区还有剩余数据
		    if (head - pointer - i - 2 > 0) {
			// E.g. a load of abc CR LF then a 4-byte delimiter ends with head 9 and i 4, so 9 - 0
			// - 4 - 2 = 3 bytes, abc, are written.
			baos.write(readBuffer, pointer, head - pointer - i - 2);
			remainLen = 0;
		    }

		    // 检查是否到达结尾，个字段以--结尾
		    if (head + 1 < tail && readBuffer[head] == 45
			    && readBuffer[head + 1] == 45) {
			eof = true;
		    }

		    break;
		}
	    }
	} catch (Exception ex) {
	    ex.printStackTrace();
	    eof = true;
	}

	return baos.toByteArray();
    }

    /**
     * 读取可读的字节数
     * 
     * @return 可读的字节数
     */
    public int available() {
	try {
	    return this.mailInput.available();
	} catch (Exception ex) {
	}

	return -1;
    }

    /**
     * 跳到分隔符
     * 
     * @param delimiter
     *            分隔符
     */
    public void discardToDelimiter(byte[] delimiter, int startPos, int length) {
	// Searches for the part of delimiter from startPos, clamped to the array end: a 6-byte
	// delimiter with startPos 2 and length 10 searches bytes 2 to 5. A startPos past the last
	// index reads nothing.
	byte[] temp = null;

	int delimiterLength = 0;

	int realLength = length;

	if (delimiter == null)
	    return;

	delimiterLength = delimiter.length;

	if (startPos > delimiterLength - 1)
	    return;

	if ((length > delimiterLength - startPos))
	    realLength = delimiterLength - startPos;

	temp = new byte[realLength];

	System.arraycopy(delimiter, startPos, temp, 0, realLength);

	discardToDelimiter(temp);
    }

    /**
     * 跳到分隔符
     * 
     * @param delimiter
     *            分隔符
     */
    public void discardToDelimiter(byte[] delimiter) {
	// Consumes bytes through the first occurrence of delimiter, restarting at index 0 after a
	// mismatch. If it never appears, the stream is read to its end and eof is set. With CR LF it
	// skips the rest of the current line.
	if (delimiter == null || delimiter.length == 0)
	    return;

	// 获取delimiter长度
	int delimiterLen = delimiter.length;
	int i = 0;

	try {
	    while (!eof) {
		for (i = 0; i < delimiterLen; i++) {
		    // 读到末尾
		    if (head == tail) {
			head = 0;
			tail = mailInput.read(readBuffer);

			if (tail == -1) {
			    eof = true;
			    break;
			}
		    }

		    if (readBuffer[head++] != delimiter[i])
			break;
		}

		// 找到匹配分隔符
		if (i == delimiterLen)
		    break;
	    }
	} catch (Exception ex) {
	    eof = true;
	}
    }
}
