/*
 * Implements the engine's workflow, template-action and field-initialization callbacks with fixed
 * values, and also holds standalone helpers that render HTML to PDF, rescale an image to a bounded
 * size, and print a request body line by line. init sets the workflow and instance ids according
 * to whether the instance is new, and the getters and setters then read and overwrite those same
 * two fields. execute writes into the TemplateContext the engine passes in, and getInitValue reads
 * from it. main runs only the XHTML-to-PDF path.
 */
package net;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.html.HtmlParser;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import net.gartania.engine.ListFieldBean;
import net.gartania.engine.ListObject;
import net.gartania.engine.ListObjectBean;
import net.gartania.engine.ListResult;
import net.gartania.engine.common.I_FieldInitialize;
import net.gartania.engine.common.I_TemplateAction;
import net.gartania.engine.common.I_WorkFlow;
import net.gartania.engine.common.TemplateContext;
import net.gartania.engine.control.WorkFlowComponent;

import org.xhtmlrenderer.pdf.ITextFontResolver;
import org.xhtmlrenderer.pdf.ITextRenderer;

import org.apache.commons.net.ftp.FTPClient;

public class Test implements I_WorkFlow,I_TemplateAction,I_FieldInitialize{
    /**
     * When isNewInstance is true, guid becomes the workflow id and the instance id gets a fixed
     * value; otherwise the workflow id is fixed and guid becomes the instance id. context,
     * component and isPost are not read.
     */
    public void init(TemplateContext context, WorkFlowComponent component, String guid, boolean isNewInstance, boolean isPost) throws Exception {
        if(isNewInstance){
            this.wfguid = guid;
            this.insGuid = "333";
        }else{
            this.wfguid = "1";
            this.insGuid = guid;
        }
    }

    public String getWorkFlowId() {
        return this.wfguid;
    }

    /**
     * Both stay null until init or the matching setter runs, so a getter called earlier returns
     * null.
     */
    private String wfguid = null;
    private String insGuid = null;
    
    private String guid;
    
    public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		System.out.println(guid);
	}

	public void setWorkFlowId(String id) {
        this.wfguid = id;
    }

    public String getInstanceId() {
        return this.insGuid;
    }

    public void setInstanceId(String id) {
        this.insGuid = id;
    }

    /**
     * Builds a new two-element array on each call: index 0 leads to a task node and index 1 to a
     * non-task node, each with its own name and next-node id.
     */
    public I_WorkFlow.Transition[] getTransitions() {
        I_WorkFlow.Transition[] transition = new I_WorkFlow.Transition[2];
        transition[0] = new I_WorkFlow.Transition ();
        transition[0].setName("任务处理");
        transition[0].setNextNodeId("gggggggg");
        transition[0].setTaskNode(true);
        transition[1] = new I_WorkFlow.Transition ();
        transition[1].setName("结束");
        transition[1].setNextNodeId("xxxxxxx");
        transition[1].setTaskNode(false);
        return transition;
    }

    public void setRecipients(String recipients) {
        System.out.println("recipients:"+recipients);
    }

    public void transition(String transition) {
    	new FTPClient();
    }

    public Test() {
    }
    
//  生成PDF文件 
    private static void htmlToPdf0(){
    	
    	// The writer must be bound to the document before open(), the parser fills the opened
    	// document from an HTML file, and close() finishes the PDF; any exception is printed and
    	// swallowed.
    	Document document = new Document (PageSize.A4);
		try
		{
			PdfWriter.getInstance (document, new FileOutputStream ("c:\\i.pdf"));
			document.open ();
			HtmlParser html = new HtmlParser ();
			html.go (document, "c:\\1.htm");
			document.close ();
		}
		catch (Exception ex){ex.printStackTrace();}
    }
		
    /**
     * The markup is passed as an already decoded Java string and is parsed as XML, so it must stay
     * well-formed XHTML.
     */
    private static void htmlToPdf()
    		throws Exception
		{
    		
    		
    		String outputFile = "C://test.pdf";
    		
    		OutputStream os = new FileOutputStream(outputFile);
        ITextRenderer renderer = new ITextRenderer();
        StringBuffer sb = new StringBuffer();
        sb.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">");
        sb.append("<head>");
        sb.append("<link href=\"file:///E:/program/acmesoft_oav3.2/defaultroot/innet/images/acmesoft.css\" rel=\"stylesheet\" type=\"text/css\"  /> ");
        sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=gb2312\" />");
        sb.append("</head>");
        sb.append("<body>中文字符");
        sb.append("<table border=\"1\">");
        sb.append("  <tr><td>1中文字符2</td></tr>");
        sb.append("<tr><td><img src=\"091523.JPG\"/></td></tr>");
        sb.append("</table>");
        sb.append("</body>");
        sb.append("</html>");

        // 解决中文支持问题
        renderer.setDocumentFromString(sb.toString());
        // The CJK-capable font is registered with Identity-H encoding and not embedded, so the
        // Chinese text can be drawn; it has to be added before layout() runs.
        ITextFontResolver fontResolver = renderer.getFontResolver();
        fontResolver.addFont("C:/Windows/Fonts/SIMSUN.TTC", "Identity-H", false);
        // Relative references such as the img src are resolved against this base URL.
        renderer.getSharedContext().setBaseURL("file:/c:/");

        // layout() must come before createPDF(), which writes the laid-out pages to os.
        renderer.layout();
        renderer.createPDF(os);
        os.close();
      
    }

    
    public static void main(String[] arg) throws Exception{
        htmlToPdf();
    }
    
    /**
     * Manual check that asks for an icon bounded by 500 high and 320 wide and prints it, or prints
     * null if scaling threw.
     */
    private static void testImage (){
    	String filePath = "d:/网上展厅-产品.jpg";
    	int height = 500;
    	int width = 320;
    	Icon icon = null;
    	try {
			icon = getFixedBoundIcon(filePath, height, width);
		} catch (Exception e) {
			e.printStackTrace();
		}

    	System.out.println(" ### " + icon);
    }
    


    /**
     * Uses one scale factor for both axes. If either bound is exceeded, the factor is width /
     * image width, and for a portrait image the smaller of that and height / image height;
     * otherwise it is width / image width, which enlarges small images. Example with bounds 500
     * high and 320 wide: a 640x480 (w x h) image gets 320/640 = 0.5, giving 320x240; a 400x800
     * image gets min(0.8, 500/800 = 0.625) = 0.625, giving 250x500.
     */
    public static Icon getFixedBoundIcon( String filePath, int height, int width) throws Exception{
        double ratio = 0; //缩放比例
        File file = new File(filePath);

        // Rejects a path that is not an existing regular file.
        if(!file.isFile()){
            throw new Exception(file +" is not image file error in getFixedBoundIcon!");
        }

        // ret starts as an icon of the unscaled file and is returned unchanged if writing the
        // scaled copy fails.
        Icon ret = new ImageIcon(filePath);
        BufferedImage Bi = ImageIO.read(file);

        if (Bi.getHeight() > height || Bi.getWidth() > width) {
           ratio = (new Integer(width)).doubleValue() / Bi.getWidth();

          if (Bi.getHeight() > Bi.getWidth())
           ratio = Math.min(ratio, (new Integer(height)).doubleValue() / Bi.getHeight());
        }else{
        	ratio = (new Integer(width)).doubleValue() / Bi.getWidth();
        }

        // The output name inserts _height_width before the extension, so b.jpg with 500 and 320
        // becomes b_500_320.jpg.
        int lastLength = filePath.lastIndexOf(".");
        String  subFilePath = filePath.substring(0,lastLength );
        String fileType = filePath.substring(lastLength);
        File zoomFile = new File(subFilePath + "_"+height+ "_"+width +fileType);

        Image Itemp = Bi.getScaledInstance(width, height, Bi.SCALE_SMOOTH );
        // The op scales both axes by the same ratio; filter with a null destination creates a new
        // image sized to the scaled bounds.
        AffineTransformOp op = new AffineTransformOp(AffineTransform.getScaleInstance(ratio,ratio), null);

        Itemp = op.filter(Bi, null);

        try {
          // The copy is written as JPEG whatever the original extension; a write failure is
          // printed and the unscaled icon is kept.
          ImageIO.write((BufferedImage)Itemp, "jpg", zoomFile);
          ret = new ImageIcon(zoomFile.getPath());
        } catch (Exception ex) {
            System.out.println("######## here error : "+ ex);
            
        }

        return ret;
    }
    /**
     * Reads the whole body into memory in 200-byte chunks, converts it with the platform default
     * charset, splits it on CRLF and prints each line URL-decoded as UTF-8.
     */
    public void splitData(ServletRequest req, ServletResponse res)throws ServletException, IOException{
    	InputStream is=req.getInputStream();
    	ByteArrayOutputStream out=new ByteArrayOutputStream();
    	int len=0;
    	
    	byte[] temp=new byte[200];
    	while((len=is.read(temp))!=-1){
    		out.write(temp, 0, len);
    	}
    	is.close();
    	String content=new String(out.toByteArray());
    	
    	String[] arr=content.split("\r\n");
    	for(int i=0;i<arr.length;i++){
    		System.out.println(URLDecoder.decode(arr[i],"utf-8"));
    	}
    	return;
    }

	/**
	 * Puts two fixed entries into the context and returns 1 as the result code.
	 */
	public int execute(net.gartania.engine.common.TemplateContext context) throws Exception {
		
		context.put("s", "sexa");
		context.put("F_test", "ddd");

		return 1;
	}

	public void setDescription(String description) {
		
	}

	public String getErrorMessage() {
		return null;
	}
	
	/**
	 * Builds one row from the list's field definitions. The field whose item name is aa gets a
	 * display value, other fields whose alias lacks id (ignoring case) get a placeholder, and id
	 * fields keep the value getInstance gave them. The same row object is then added to the result
	 * twice.
	 */
	private void dynamicAddRow(net.gartania.engine.common.TemplateContext context) throws Exception{		
		ListResult result = context.getListResult();
		net.gartania.engine.ListObject list = context.getListObjectPara().getListObject();
		
		ListObjectBean lineData = new ListObjectBean(0);
		for(int i =0; i<list.length(); i++){
			ListFieldBean  fieldData = ListFieldBean.getInstance(list.get(i), context.getListObjectPara());
			if(list.get(i).getListItemName().equals("aa")){
				fieldData.setListFieldValue("显示字段");
			}else if (list.get(i).getFieldAlias().toLowerCase().indexOf("id")==-1){
				fieldData.setListFieldValue("Hhhh");
			}
			lineData.add(fieldData);
		}
		
		//添加新增加记录
		result.add(lineData);
		result.add(lineData);
		
	}

	/**
	 * Logs the context's template id and returns a fixed string as the initial field value.
	 */
	public String getInitValue(net.gartania.engine.common.TemplateContext context) {
		System.out.println("类初始值模板号:" + context.getTemplate().getTemp_Id());
		return "类执行的数据";
	}


}
