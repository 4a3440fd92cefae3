/*
 * Parses a multipart/form-data body into plain fields (an UpRequest) and uploaded files (UpFiles),
 * doing all the parsing during construction. Every public constructor picks a source stream, wraps
 * it in a BaseIOInput and then calls init, so the getters are meaningful only after construction
 * has returned. The optional byte cap is enforced by a counting stream wrapper that sets the
 * shared overLimit flag. The per-file size and extension limits are read inside init, and the
 * setters run only after construction, so on a new instance they hold their defaults (no size cap,
 * no type filter).
 */
package net.sylaria.common.upload;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.common.Tools;
import net.sylaria.util.Configuration;

/**
 * <p>
 * Title:文件上载类
 * </p>
 * <p>
 * Description:解析multipart/form-data格式的上载内容
 * </p>
 */
public class FileUpLoad {

    /** 编码方式 从配置文件读取 */
    private String encoding = Configuration.getInstance().getSaveEncoding();

    /** 接收数据的输入流 */
    private InputStream input;

    /** 分隔符 */
    private byte[] boundary;

    /** 分隔符长度 */
    private int lenBoundary;

    /** 文件数 */
    private int fileCount = 0;

    /** 单个文件大小限制 */
    private long limitSingleSize;

    /** 限制的类型 */
    private String limitType = "";

    /** 请求 */
    public UpRequest request;

    /** url参数 */
    private String queryString = null;

    /** 对象参数 */
    private UpFiles upFiles;

    /** BaseIOInput */
    BaseIOInput bio = null;

    /** 两个分隔符：回车(0x0d)和换行(0x0a) */
    private static final byte[] CRLF = new byte[] { 0x0d, 0x0a };

    /**
     * 构造函数 通过输入流进行解析
     * 
     * @param stream
     *            输入流
     * @throws Exception
     */
    public FileUpLoad(InputStream stream) throws Exception {
	input = stream;
	bio = new BaseIOInput(input);
	init();
    }

    /**
     * 构造函数 通过输入流进行解析
     * 
     * @param stream
     *            输入流
     * @throws Exception
     */
    private FileUpLoad(InputStream stream, int bufferSize) throws Exception {
	input = stream;
	bio = new BaseIOInput(input, bufferSize);
	init();
    }

    /**
     * 通过httpservletrequest进行解析
     * 
     * @param request
     *            request
     * @throws Exception
     */
    public FileUpLoad(HttpServletRequest request, boolean isOutputContent)
	    throws Exception {
	queryString = Tools.getQueryString(request);

	// The body is first copied to a local file by testSaveContent and then parsed back from that
	// same file. The request stream has already been drained at that point, so it cannot be parsed
	// directly.
	if (isOutputContent) {
	    this.testSaveContent(request);

	    this.input = getTestInputStream();
	} else {
	    input = request.getInputStream();
	}

	bio = new BaseIOInput(input);

	init();
    }

    private InputStream getTestInputStream() throws Exception {
	FileInputStream in = new FileInputStream("d:\\temp\\up.txt");

	return in;
    }

    /** 读取是否超过了总字节数限制 */
    private boolean overLimit = false;

    /** 限制读取总字节数的输入流 */
    private InputStream limitStream(InputStream in, final long limit) {
	return new FilterInputStream(in) {
	    private long count = 0;

	    private void add(long n) throws IOException {
		// A return value of zero or less (for example -1 at end of stream) is never counted, so
		// reaching end of stream does not trip the limit.
		if (n > 0 && (count += n) > limit) {
		    overLimit = true;
		    throw new IOException("上载的内容超过指定的大小:" + convertSize(limit));
		}
	    }

	    public int read() throws IOException {
		int b = super.read();
		if (b != -1)
		    add(1);
		return b;
	    }

	    public int read(byte[] b, int off, int len) throws IOException {
		int n = super.read(b, off, len);
		add(n);
		return n;
	    }

	    public long skip(long n) throws IOException {
		long s = super.skip(n);
		add(s);
		return s;
	    }
	};
    }

    /**
     * 通过httpservletrequest进行解析
     * 
     * @param request
     *            request
     * @throws Exception
     */
    public FileUpLoad(HttpServletRequest request) throws Exception {
	queryString = Tools.getQueryString(request);
	input = request.getInputStream();
	bio = new BaseIOInput(input);
	init();
    }

    /**
     * 通过httpservletrequest进行解析
     * 
     * @param request
     *            request
     * @param encoding
     *            编码方式
     * @throws Exception
     */
    public FileUpLoad(HttpServletRequest request, String encoding)
	    throws Exception {
	this.encoding = encoding;
	queryString = Tools.getQueryString(request);
	input = request.getInputStream();
	bio = new BaseIOInput(input);
	init();
    }

    /**
     * 通过httpservletrequest进行解析
     * 
     * @param request
     *            request
     * @param totalLength
     *            允许的总文件大小
     * @throws Exception
     */
    public FileUpLoad(HttpServletRequest request, long totalLength)
	    throws Exception {
	queryString = Tools.getQueryString(request);
	input = request.getInputStream();
	// A totalLength of zero or less turns off both the stream cap and the Content-Length check
	// below.
	if (totalLength > 0)
	    input = limitStream(input, totalLength);
	bio = new BaseIOInput(input);
	long mx = 0;
	// The declared length is checked before any parsing. getContentLength returns -1 when the
	// length is unknown, so in that case only the stream cap applies.
	if (totalLength > 0
		&& (mx = Long.valueOf(request.getContentLength()).longValue()) > totalLength) {
	    throw new Exception("上载的内容超过指定的大小:" + convertSize(totalLength));
	}
	init();
	// If init completes after the wrapper has tripped, the flag set by the wrapper is turned into
	// the same exception here.
	if (overLimit)
	    throw new Exception("上载的内容超过指定的大小:" + convertSize(totalLength));
    }

    /**
     * 设置限制类型
     * 
     * @param limitType
     *            限制类型，允许上载的文件扩展名，多个时用“,”分隔
     * 
     */
    public void setLimitType(String limitType) {
	this.limitType = limitType;
    }

    /**
     * 设置限定的每个文件的字节大小
     * 
     * @param limitSize
     *            单个文件的大小限制
     * 
     */
    public void setLimitSingleFileSize(long limitSize) {
	this.limitSingleSize = limitSize;
    }

    /**
     * 返回输入的参数
     * 
     * @return request 请求参数
     * 
     */
    public UpRequest getRequest() {
	return request;
    }

    /**
     * 返回输入的文件对象
     * 
     * @return request 上载的文件对象集合
     * 
     */
    public UpFiles getFiles() {
	return upFiles;
    }

    /**
     * 获得文件的数量
     * 
     * @return fileCount 文件的数量
     * 
     */
    public int fileCount() {
	return fileCount;
    }

    /**
     * The whole request body is copied to a fixed local file in 30000-byte chunks, replacing
     * whatever that file held before.
     */
    private void testSaveContent(HttpServletRequest request) throws Exception {
	String fileName = "d:\\temp\\up.txt";
	InputStream _input = request.getInputStream();

	FileOutputStream out = new FileOutputStream(fileName, false);

	byte buf[] = new byte[30000];
	int len = 0;

	while ((len = _input.read(buf)) != -1) {
	    out.write(buf, 0, len);
	}

	out.close();
    }

    /**
     * 内部解析函数 这个函数需要结合InputStream和HttpServletRequest
     * 
     * @exception Exception
     * 
     */
    private void init() throws Exception {
	int pos = 0;
	String strAttributes = "";
	String name = "";
	request = new UpRequest();
	request.setCharacterEncoding(encoding);
	upFiles = new UpFiles();
	byte[] line = null;
	// The first line of the body becomes the boundary. Every later part body is read up to these
	// bytes. If there is no first line, parsing stops, leaving an empty request and file set and a
	// null boundary.
	byte[] tempBoundary = this.bio.readLine();

	if (tempBoundary == null)
	    return;

	// 保存边界数组
	this.boundary = new byte[tempBoundary.length];

	// 获得边界长度
	this.lenBoundary = boundary.length;

	// 边界只允许读一次，所以赋值给boundary
	for (int x = 0; x < this.lenBoundary; x++)
	    this.boundary[x] = tempBoundary[x];

	// 按multipart/form-data格式逐段解析
	while (!this.bio.eof()) {

	    // A null line is skipped. The loop ends only when bio reports eof.
	    line = this.bio.readLine();
	    
	    if (line == null)
		continue;
	    
	    strAttributes = new String(line, encoding);

	    if ((pos = strAttributes.indexOf("filename=\"")) >= 0) {
		String strFileExt = "";
		String strContentType = "";
		String strFileName = "";

		// The offset 10 is the length of filename=" and pos2 is the closing quote. With
		// filename="a.b.txt" the name is a.b.txt, and lastIndexOf then gives the extension txt.
		int pos2 = strAttributes.indexOf("\"", pos + 10);

		if (pos2 >= 0)
		    strFileName = strAttributes.substring(pos + 10, pos2);

		if (!strFileName.equals("")) {
		    if ((pos = strFileName.lastIndexOf(".")) >= 0)
			strFileExt = strFileName.substring(pos + 1);
		}
		// 取得当前参数名称
		pos = strAttributes.indexOf("name=\"");

		if (pos != -1) {
		    pos2 = strAttributes.indexOf("\"", pos + 6);

		    if (pos2 > pos)
			name = strAttributes.substring(pos + 6, pos2);
		}

		// This is the line after the disposition header, and the code reads it as the Content-Type
		// line. If it is null, an empty UpFile is recorded under the part name.
		byte[] contentType = this.bio.readLine();

		UpFile upFile;
		
		if (contentType != null) {
		    strAttributes = new String(contentType, encoding);

		    // 跳过一行space
		    this.bio.discardToDelimiter(CRLF);

		    if ((pos = strAttributes.indexOf("Content-Type: ")) >= 0)
			strContentType = strAttributes.substring(pos + 14);
		    // 新增读取文件内容
		    upFile = new UpFile(this.bio.readByDelimiter2(boundary));

		    if (!strFileName.equals("")) {
			upFile.setName(name);
			upFile.setFileName(strFileName);

			if (!strFileExt.equals(""))
			    upFile.setFileExtName(strFileExt);

			if (!strContentType.equals(""))
			    upFile.setFileContentType(strContentType);

			// 单个文件大小检查
			if (this.limitSingleSize > 0
				&& upFile.getBytes().length > this.limitSingleSize) {
			    throw new Exception("文件["
				    + upFile.getFullFileName() + "]超过限定的字节数:"
				    + this.limitSingleSize);
			}

			// 文件类型检查
			if (this.limitType != null && !this.limitType.equals("")
				&& ("," + this.limitType.toLowerCase() + ",").indexOf("," + upFile.getFileExtName().toLowerCase() + ",") < 0) {
			    throw new Exception("文件["
				    + upFile.getFullFileName() + "]不是限定的类型:"
				    + this.limitType);
			}

			// Only parts with a non-empty filename that pass both checks are counted in fileCount.
			// testUpload indexes getUpFile by this count.
			upFiles.add(upFile);
			fileCount++;
		    } else {
			upFile.setName(name);
		    }
		} else {
		    upFile = new UpFile();
		    upFile.setName(name);
		}

		// addByNull runs for every file part, including parts with an empty filename and parts
		// already passed to add above.
		upFiles.addByNull(upFile);

		this.bio.discardToDelimiter(CRLF);
	    } else if ((pos = strAttributes.indexOf("name=\"")) >= 0) {
		// 跳过一行space
		this.bio.discardToDelimiter(CRLF);

		// 新增读取流内容
		name = strAttributes.substring(pos + 6, strAttributes.length()
			- 1);

		// 读取流内容
		this.request.setRequestItem(name, this.bio.readByDelimiter2(this.boundary));

		// 跳过分隔符
		this.bio.discardToDelimiter(CRLF);
	    }
	}

	// The source stream is closed as soon as parsing ends. close() closes it again later.
	this.input.close();

	// 赋值querystring中的参数
	request.setQuerystring(queryString);
    }

    /**
     * 释放对象
     * 
     */
    public void close() {
	// Any exception is swallowed. Afterwards getRequest and getFiles return null.
	try {
	    this.input.close();
	    this.boundary = null;
	    this.request = null;
	    this.upFiles = null;
	} catch (Exception e) {
	}
    }

    /**
     * 将文件大小转化为字节、千字节、兆等形式
     * 
     * @param size
     *            文件字节数
     * 
     * @return StrSize 文件大小
     */
    private static String convertSize(long size) {
	// The size is reduced with integer division. For example, 2048 gives 2千字节, and 5000000 divided
	// by 1048576 gives 4兆.
	if (size < 1024) {
	    return formatNumber(size) + "字节";
	} else if (size < Math.pow(2, 20)) {
	    return formatNumber(size / 1024) + "千字节";
	} else {
	    long newSize = size / ((int) Math.pow(2, 20));
	    return formatNumber(newSize) + "兆";
	}

    }

    /**
     * 将数字转化为千进制
     * 
     * @param value
     *            数字
     * 
     * @return StrValue 转换后的字符串
     * 
     */
    private static String formatNumber(long value) {
	StringBuffer bufValue = new StringBuffer();
	String strValue = value + "";
	int m = strValue.length();

	// The digits are walked from the right and a comma is inserted before every third digit, which
	// builds the string in reverse. The result is then flipped. For example, 1234567 builds
	// 765,432,1, which reverses to 1,234,567.
	if (strValue.length() > 3) {
	    for (int i = m, n = 0; i > 0; i--, n++) {
		if (n > 0 && (n % 3 == 0))
		    bufValue.append(",");

		bufValue.append(strValue.substring(i - 1, i));
	    }

	    return bufValue.reverse().toString();
	} else
	    return strValue;
    }

    // 批量测试
    public static void testUpload(int size) throws Exception {
	// This parses the body saved by testSaveContent, using the given buffer size. The file can be
	// closed right away because the constructor has already read all of it.
	FileInputStream o = new FileInputStream("d:\\temp\\up.txt");
	FileUpLoad f1 = new FileUpLoad(o, size);
	o.close();

	UpFiles fs = f1.getFiles();

	// Each counted file is saved into the fixed directory, and its name and byte count are
	// printed.
	for (int i = 0; i < f1.fileCount; i++) {
	    fs.getUpFile(i).save("d:\\temp\\");
	    System.out.println(fs.getUpFile(i).getFileName() + ",字节数："
		    + fs.getUpFile(i).getBytes().length);
	}

	UpRequest req = f1.getRequest();
	// Several named fields are read back, each as an array of values.
	String[] t1 = req.getParameterValues("c_253_540_unf_Name");
	String[] t2 = req.getParameterValues("c_253_540_unf_sex");
	String[] t3 = req.getParameterValues("c_253_540_unf_sex_code");
	String[] t4 = req.getParameterValues("c_253_540_unf_age");
	String[] t5 = req.getParameterValues("c_253_540_SeqField");
	int i = 0;

	if (t1 != null) {
	    for (i = 0; i < t1.length; i++)
		System.out.println("t1_" + i + ":" + t1[i]);

	    // After each array is printed, a separator line is printed if the array had fewer than 7
	    // values.
	    if (i < 7)
		System.out.println("***************");
	}

	if (t2 != null) {
	    for (i = 0; i < t2.length; i++)
		System.out.println("t2_" + i + ":" + t2[i]);

	    if (i < 7)
		System.out.println("***************");
	}

	if (t3 != null) {
	    for (i = 0; i < t3.length; i++)
		System.out.println("t3_" + i + ":" + t3[i]);

	    if (i < 7)
		System.out.println("***************");
	}

	if (t4 != null) {
	    for (i = 0; i < t4.length; i++)
		System.out.println("t4_" + i + ":" + t4[i]);

	    if (i < 7)
		System.out.println("***************");
	}

	if (t5 != null) {
	    for (i = 0; i < t5.length; i++)
		System.out.println("t5_" + i + ":" + t5[i]);

	    if (i < 7)
		System.out.println("***************");
	}

	if (f1.getRequest().getParameter("c_253_540_unf_Pid") != null)
	    System.out.println("c_253_540_unf_Pid:"
		    + f1.getRequest().getParameter("c_253_540_unf_Pid"));
    }

    public static void main(String[] args) throws Exception {
	// This runs the batch test with a buffer size of 107.
	int i = 107;

	testUpload(i);
    }
}
