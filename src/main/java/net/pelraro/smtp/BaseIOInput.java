/*
 * Reads bytes from an input stream through one buffer and splits them into CRLF-terminated lines
 * or into segments that end at a given delimiter byte sequence. The segment can be returned,
 * written to an OutputStream or thrown away. All readers share the window readBuffer[head, tail):
 * readByte refills it from index 0 once it is drained, while readByte(false) appends at tail and
 * first moves unread bytes to the front when the array is full. Byte-by-byte readers slide a
 * delimiter-sized window over readByte output and stage bytes in tempLineBuffer, while
 * readByDelimiter and outPutByDelimiter scan readBuffer in place. A read failure, including end of
 * stream, sets eof, and no method clears it.
 */
package net.pelraro.smtp;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 高效缓冲流，账户证明、mail From到邮件正文的输入在这里进行
 * 关键是要根据邮件body处的不同分隔符进行读取。
 */
public class BaseIOInput
{
    private byte[] boundary = null;
    /**
     * Source stream; it is read only by the two readByte variants and queried by available.
     */
    private InputStream mailInput = null;
    
    /**
     * Capacity of readBuffer; readByte(false) fills the array up to this many bytes.
     */
    private static int SAVE_BUFFER_SIZE = 100000;  // 高速缓冲大，但是临时存储的东西应该不多
    /**
     * Size of tempLineBuffer; once a reader stages this many bytes it flushes them and restarts at
     * index 0.
     */
    private static int TEMP_BUFFER_SIZE = 20000;   // 组织邮件内容用
    
    /**
     * Index of the next unread byte in readBuffer.
     */
    private int head;
    /**
     * One past the last valid byte; tail starts at 0, so the first readByte call sees head == tail
     * and fills the buffer.
     */
    private int tail;
    
    private byte[] readBuffer = null;
    /**
     * Staging array reused by readLine, readByDelimiter2 and discardToDelimiter, so its contents
     * do not carry over from one call to the next.
     */
    private byte[] tempLineBuffer = new byte[TEMP_BUFFER_SIZE];
    
    /**
     * Set by the catch blocks when a read throws.
     */
    private boolean eof;
    
    public BaseIOInput(InputStream in)
    {
        readBuffer = new byte[SAVE_BUFFER_SIZE];
        mailInput = in;
        head = 0;
        eof = false;
    }
    
    // 是否已经到达数据尽头
    public boolean eof()
    {
        return eof;
    }
    
    // 读取一个字节
    public byte readByte() throws Exception
    {
        if(head == tail) // 证明没有可用数据，故读N多高速缓冲数据过来
        {
            head = 0;
            // InputStream.read may return fewer bytes than the array holds; tail records how many
            // arrived.
            tail = mailInput.read(readBuffer);
            
            // End of stream is reported as an exception, and every caller catches it and treats it
            // as end of data.
            if(tail == -1)
                throw new Exception("\u7487\u8bf2\u5f47\u7039\u5c7e\u579a!");
        }
        
        return readBuffer[head++];
    }
    
    // headForward为false时只向缓冲区追加数据并返回-1，
    // 为true时返回下一个字节(头指针向后移动)
    public byte readByte(boolean headForward) throws Exception
    {
        int perReadBytes = 0;
        
        // With headForward false the buffer is always topped up, even if unread bytes remain, so
        // scanners can grow the window until a delimiter fits.
        if((headForward == false) || (head == tail))
        {
            // Free space remains after tail, so new input is appended in place.
            if(tail < SAVE_BUFFER_SIZE)
            {
                perReadBytes = mailInput.read(readBuffer, tail, SAVE_BUFFER_SIZE-tail);
                tail += perReadBytes;
            }
            else
            {
                // Buffer full: unread bytes move to the front, e.g. head=99990, tail=100000 leaves
                // 10 bytes at 0..9 with tail=10, then up to 99990 more bytes are read.
                System.arraycopy(readBuffer, head, readBuffer, 0, tail-head);
                tail -= head;
                head = 0;
                perReadBytes = mailInput.read(readBuffer, tail, SAVE_BUFFER_SIZE-tail);
                tail += perReadBytes;
            }
            // End of stream raises an exception, just as in readByte().
            if(perReadBytes == -1)
                throw new Exception("\u7487\u8bf2\u5f47\u7039\u5c7e\u579a!");
        }
        
        if(headForward)
            return readBuffer[head++];
        else
            return -1;
    }
    
    // 返回一行(不含\r\n)
    public byte[] readLine()
    {
        byte[] aLineBytes = null;
        boolean hasFirstByte = false;
        // temStore[0] holds the previous byte and temStore[1] the current one, so a CR LF pair can
        // be spotted across reads.
        byte[] temStore = new byte[2];
        byte aByte = -1;
        int pointer = 0;
        ByteArrayOutputStream lineOutput = new ByteArrayOutputStream();
        
        try{
            // The first byte is read before the loop so every iteration has a previous byte to
            // compare with.
            temStore[0] = readByte();
            hasFirstByte = true;
            
            while(true)
            {
                aByte = readByte();
                temStore[1] = aByte;
                
                // Only CR directly followed by LF ends a line; a lone CR or LF stays in the data.
                // Example "AB\r\n": A is kept, then B, then the pair CR LF breaks, giving "AB".
                if((temStore[0] == 0x0D) && (temStore[1] == 0x0A)) // 不理\n\r的事情了
                    break;
                
                tempLineBuffer[pointer++] = temStore[0];
                temStore[0] = aByte;
                
                // 临时缓冲区写满时先写入输出流
                if(pointer >= TEMP_BUFFER_SIZE)
                {
                    lineOutput.write(tempLineBuffer, 0, pointer);
                    pointer = 0;
                }
            }
        }
        catch(Exception ex)
        {
            // 已无数据，把最后一个字节写入
            if(hasFirstByte)
                tempLineBuffer[pointer++] = temStore[0];
            eof = true;
        }
        
        if(pointer > 0)
            lineOutput.write(tempLineBuffer, 0, pointer);
        
        // Nothing collected gives null, so an empty line "\r\n" and end of data both return null.
        if(lineOutput.size() > 0)
            aLineBytes = lineOutput.toByteArray();
        
        return aLineBytes;
    }

   /**
    * 给定：分界线(即分隔符)信息 <br>
    * 获得：分隔符之前的字节数组 <br>
    */
    public byte[] readByDelimiter2(byte[] delimiter)
    {
        // A null or empty delimiter returns null without reading.
        if((delimiter == null) || (delimiter.length == 0))
            return null;
        
        int delimiterLen = delimiter.length;
        // Sliding window as long as the delimiter; each new byte is compared against the whole
        // window.
        byte[] temStore = new byte[delimiterLen];
        byte aByte = -1;
        
        int pointer = 0;
        int i = 0;
        // Counts the window bytes already read, so they can be written if the stream ends.
        int remainBytes = 0; // 异常时temStore中尚需写入的字节数
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        try{
            // 取前n-1个
            for(i=0; i<(delimiterLen-1); i++)
            {
                temStore[i] = readByte();
                remainBytes++;
            }
            
            while(true)
            {
                aByte = readByte();
                temStore[delimiterLen-1] = aByte;
                
                for(i=0; i<delimiterLen; i++)
                {
                    if(temStore[i] != delimiter[i])
                        break;
                }
                
                // No match: the oldest window byte is part of the data, so it is staged and the
                // window shifts left by one.
                if(i < delimiterLen) // 与分隔符不同
                {
                    tempLineBuffer[pointer++] = temStore[0];
                    
                    for(i=1; i<delimiterLen; i++)
                        temStore[i-1] = temStore[i];
                    
                    temStore[delimiterLen-1] = aByte;
                    
                    // 临时缓冲区写满时先写入输出流
                    if(pointer >= TEMP_BUFFER_SIZE)
                    {
                        baos.write(tempLineBuffer, 0, pointer);
                        pointer = 0;
                    }
                }
                else
                    break;
            } // while
        }
        catch(Exception ex)
        {
            // 读取失败，把暂存的字节写入
            if(pointer > 0)
                baos.write(tempLineBuffer, 0, pointer);
            // Reset so the finally block does not write the staged bytes a second time.
            pointer = 0;
            baos.write(temStore, 0, remainBytes);
            eof = true;
        }
        finally
        {
            if(pointer > 0)  // 把最后的数据写入缓存中
                baos.write(tempLineBuffer, 0, pointer);
            
            // Returning from finally means a result is always returned; the delimiter is consumed
            // but not included. Example, delimiter "--" and input "ab--c": a and b are staged, the
            // window "--" matches, the call returns "ab" and the next read yields 'c'.
            return baos.toByteArray();
        }
    }

    /**
      * 给定：分界线(即分隔符)信息 <br>
      * 获得：分隔符之前的字节数组，未找到分隔符时返回null <br>
      * 直接在读缓冲区中查找分隔符 <br>
      */
    public byte[] readByDelimiter(byte[] delimiter)
    {
        if((delimiter == null) || (delimiter.length == 0))
            return null;
        
        int delimiterLen = delimiter.length;
        byte aByte = -1;
        
        int matchNumber = 0;
        int i = 0;
        boolean isMatch = false;
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        try{
            while(true)
            {
                // A full comparison needs at least delimiterLen unread bytes; otherwise more input
                // is fetched first.
                if((tail - head) >= delimiterLen) // 缓冲区中的数据足够和分隔符比较
                {
                    // Every start position where the whole delimiter still fits inside [head,
                    // tail) is tried.
                    for(i=head; i<=(tail - delimiterLen); i++)
                    {    
                        if(readBuffer[i] == delimiter[0])
                        {
                            // 往前看
                            for(matchNumber=1; matchNumber<delimiterLen; matchNumber++)
                            {
                                if(readBuffer[i+matchNumber] != delimiter[matchNumber])
                                    break;
                            }
                            
                            if(matchNumber == delimiterLen)
                            {
                                isMatch = true;
                                break;
                            }
                        }
                    }
                    
                    // After a match i is its start; without a match i = tail-delimiterLen+1, so
                    // the last delimiterLen-1 bytes are held back in case a delimiter is split
                    // across reads.
                    baos.write(readBuffer, head, i-head);
                    
                    if(isMatch) // 头指针移动到正确位置
                    {    
                        head = i + delimiterLen;
                        break;
                    }
                    else
                    {
                        // 没找到，把末尾不足分隔符长度的数据挪到开头
                        System.arraycopy(readBuffer, i, readBuffer, 0, delimiterLen-1);
                        head = 0;
                        tail = delimiterLen - 1;
                    }
                }
                else // 读原始数据
                {
                    // Appends input at tail; at end of stream it throws and the loop ends.
                    readByte(false);
                }
            }
        }
        catch(Exception ex)
        {
            eof = true;
            
            if(head < tail)
            {    
                try{
                    baos.write(readBuffer, 0, tail-head);
                }
                catch(Exception ex2)
                {
                }
            }
        }
        
        // If the delimiter never appears, the collected bytes are dropped and null is returned.
        return isMatch?baos.toByteArray():null;
    }
    
    // 返回底层流可读的字节数，出错时返回-1
    public int available()
    {
        try{
            return mailInput.available();
        }
        catch(Exception ex)
        {
            // An IOException from the stream is reported as -1 rather than thrown.
            return -1;
        }
    }

    // 把分隔符之前的数据写到输出流
    public int outPutByDelimiter(byte[] delimiter, OutputStream outStream)
    {
        if((delimiter == null) || (delimiter.length == 0))
            return 0;
        
        int delimiterLen = delimiter.length;
        byte aByte = -1;
        
        int matchNumber = 0;
        int i = 0;
        boolean isMatch = false;
        
        int written = 0;
        
        int perWritten = 0;
        
        // 缓冲区末尾剩余空间不足分隔符长度时，把未读数据挪到开头
        if(head > 0)
        {
            // Unread data moves to the front when fewer than delimiterLen slots remain after head.
            if((SAVE_BUFFER_SIZE - head) < delimiterLen)
            {
                System.arraycopy(readBuffer, head, readBuffer, 0, tail-head);
                tail -= head;
                head = 0;
            }
        }
        
        try{
            while(true)
            {
                if((tail - head) >= delimiterLen) // 缓冲区中的数据足够和分隔符比较
                {
                    for(i=head; i<=(tail - delimiterLen); i++)
                    {    
                        if(readBuffer[i] == delimiter[0])
                        {
                            for(matchNumber=1; matchNumber<delimiterLen; matchNumber++)
                            {
                                if(readBuffer[i+matchNumber] != delimiter[matchNumber])
                                    break;
                            }
                            
                            if(matchNumber == delimiterLen)
                            {
                                isMatch = true;
                                break;
                            }
                        }
                    }
                    
                    // Bytes before the match, or all but the held-back tail, go straight to
                    // outStream instead of being collected.
                    outStream.write(readBuffer, head, i-head);
                    written += i - head;
                    
                    if(isMatch) // 头指针移动到正确位置
                    {    
                        head = i + delimiterLen;
                        break;
                    }
                    else
                    {
                        // 没找到，把末尾不足分隔符长度的数据挪到开头
                        System.arraycopy(readBuffer, i, readBuffer, 0, delimiterLen-1);
                        head = 0;
                        tail = delimiterLen - 1;
                    }
                }
                else // 读原始数据
                    readByte(false);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            eof = true;
            
            if(head < tail)
            {    
                try{
                    // At end of data the remaining unread bytes are written too, so the result
                    // includes data even when no delimiter was found.
                    outStream.write(readBuffer, head, tail-head);
                    written += tail-head;
                }
                catch(Exception ex2)
                {
                    ex.printStackTrace();
                }
            }
        }
        
        // The count covers only data bytes; the matched delimiter is consumed and not counted.
        return written;    // 写出的字节数
    }
    
    // 丢弃数据，直到分隔符中从startPos开始、最长length个字节的片段
    public void discardToDelimiter(byte[] delimiter, int startPos, int length)
    {
        byte[] temp = null;
        int delimiterLength = 0;
        int realLength = length;
        
        if(delimiter == null)
            return;
        
        delimiterLength = delimiter.length;
        
        // A start past the last delimiter index discards nothing.
        if(startPos > delimiterLength-1)
            return;
        
        // The fragment is clamped to the end of the delimiter, e.g. length 10, startPos 4, length
        // 20 gives realLength 6 and bytes 4..9.
        if(length > delimiterLength - startPos)
            realLength = delimiterLength - startPos;
        
        temp = new byte[realLength];
        System.arraycopy(delimiter, startPos, temp, 0, realLength);
        
        discardToDelimiter(temp);
    }
    
    // 丢弃数据，直到读过分隔符为止
    public void discardToDelimiter(byte[] delimiter)
    {
        if((delimiter == null) || (delimiter.length == 0))
            return;
        
        int delimiterLen = delimiter.length;
        // Same sliding window as readByDelimiter2, but the bytes that pass through are dropped.
        byte[] temStore = new byte[delimiterLen];
        byte aByte = -1;
        
        int pointer = 0;
        int i = 0;
        
        boolean isFind = false;
        
        try{
            // 取前n-1个
            for(i=0; i<(delimiterLen-1); i++)
                temStore[i] = readByte();
            
            while(true)
            {
                aByte = readByte();
                temStore[delimiterLen-1] = aByte;
                
                for(i=0; i<delimiterLen; i++)
                {
                    if(temStore[i] != delimiter[i])
                        break;
                }
                
                if(i < delimiterLen) // 与分隔符不同
                {
                    tempLineBuffer[pointer++] = temStore[0];
                    
                    for(i=1; i<delimiterLen; i++)
                        temStore[i-1] = temStore[i];
                    
                    temStore[delimiterLen-1] = aByte;    
                    
                    // Staged bytes are never written, so pointer just wraps to 0 to stay inside
                    // tempLineBuffer.
                    if(pointer >= TEMP_BUFFER_SIZE)
                        pointer = 0;
                }
                else
                    break;
            } // while
        }
        catch(Exception ex)
        {
            // Reaching end of stream without a match leaves all input consumed and sets eof.
            eof = true;
        }
    }    
    
    public static void main(String[] args) throws Exception
    {
        BaseIOInput bii = new BaseIOInput(new FileInputStream("e:\\\u95ad\ue1bb\u6b22\u93cd\u714e\u7d21\\\u95ad\ue1bb\u6b22\u93cd\u714e\u7d21\u7f02\u682b\u721c1.txt"));
        // Skips everything up to and including the MIME boundary; getBytes uses the platform
        // default charset.
        bii.discardToDelimiter("------=_NextPart_001_0010_01C4F280.1CFAA320".getBytes());
    }
}
