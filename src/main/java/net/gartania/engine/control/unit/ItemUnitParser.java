/*
 * Turns a template of plain text with embedded <% ... %> tags into a tree of expression-language
 * nodes that can later be rendered against an item context. parse reads the whole input into one
 * string. statement then calls findToken repeatedly; findToken moves the shared index field
 * forward, adds the text before each tag to the current block and returns the classified tag. A DO
 * WHILE tag opens a Fornext node whose body comes from a recursive statement call that returns on
 * LOOP, NEXT emits an inline step, and name-like tags emit output nodes. getSimpleNode appends the
 * text after the last tag and rejects unclosed loops.
 */
package net.gartania.engine.control.unit;

import java.io.FileReader;
import java.io.Reader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.regex.Pattern;

import net.gartania.engine.common.ItemNode;
import net.gartania.engine.external.ResourceFactory;
import net.gartania.engine.node.Parser;
import net.gartania.engine.node.Token;
import net.gartania.engine.node.context.ItemContext;
import net.gartania.engine.node.el.ASTAddNode;
import net.gartania.engine.node.el.ASTAssignment;
import net.gartania.engine.node.el.ASTBlock;
import net.gartania.engine.node.el.ASTConstant;
import net.gartania.engine.node.el.ASTLTNode;
import net.gartania.engine.node.el.ASTOutPut;
import net.gartania.engine.node.el.ASTVariable;
import net.gartania.engine.node.el.Fornext;
import net.gartania.engine.node.el.Node;
import net.gartania.engine.node.el.SimpleNode;
import net.sylaria.util.StringTools;

public class ItemUnitParser extends Parser
{
    /**
     * DO WHILE is matched as a prefix of the upper-cased tag, so it may carry bounds; LOOP and
     * NEXT must be the whole tag, in any case.
     */
    private static final String strLoopStart = "DO WHILE",strLoopEnd = "LOOP",strNext = "NEXT";
    private String oriContent = null;
    /**
     * Prefix of each loop counter variable; the loop's counter value is appended to it, e.g.
     * _item_1.
     */
    private String varaibleName = "_item_";
    private SimpleNode node = new ASTBlock(null,0);
    /**
     * Raised by each DO WHILE and lowered by each LOOP; a positive value after parsing means a
     * loop was never closed.
     */
    private  int unFixedLoop=0;
    public ItemUnitParser()
    {
    }
    
    /**
     * Reads in 300-character chunks until read returns -1. index, prePointer and unFixedLoop are
     * not reset here, so an instance parses only once.
     */
    public SimpleNode parse(Reader reader) throws Exception
    {
        StringBuffer sb = new StringBuffer();
        char[] temp = new char[300];
        int len = -1;
        while((len=reader.read(temp))!=-1)
        {
            sb.append(temp,0,len);
        }
        oriContent = sb.toString();
        return getSimpleNode();
    }
    
    private SimpleNode getSimpleNode() throws Exception
    {
        node = statement(0);
        if(unFixedLoop>0)
        {
            node = null;
            throw new Exception("循环的标记个数不批配，请检查设置");
        }
        // prePointer sits just past the last "%>", or at 0 if there was no tag; findToken never
        // adds the text after the last tag, so it is added here.
        if(prePointer + 1 < oriContent.length())node.jjtAddChild(getHtmlTextNode(prePointer,oriContent.length()));
        return node;
    }
    
	/**
	 * Always returns null; this parser produces its tokens through findToken instead.
	 */
	public Token getToken(int index)
	{
	    return null;
	}
	
	private int index = 0;//current index into the content
	private int prePointer = 0;//the start index of the text html not any token
	/**
	 * Scans from index for the next tag, using pointer as the start of the window tested by the
	 * regexes. It adds any text before "<%" to parentNode and returns the tag body classified by
	 * getToken0.
	 */
	private SimpleToken findToken(SimpleNode parentNode) throws Exception
	{
	    int pointer = index;
	    SimpleToken token = null;
	    // Line and column are counted only from where this call began scanning, and they feed the
	    // error messages.
	    int lineNumber = 1;
	    int columnNumber = 1;
	    char temp = 0;
	    boolean isFindToken = false;
	    while(index<oriContent.length())
	    {
	        temp = oriContent.charAt(index);
	        if (temp == '\r')
            {
                lineNumber++;
                columnNumber = 1;
                // Moving pointer past each line break keeps the tested window on one line; the
                // check below counts a \r\n pair as one line.
                pointer = index + 1;
            }
            else if (temp == '\n')
            {
                pointer = index+1;
                if(index == 0 || oriContent.charAt(index - 1) != '\r')
                {
                    lineNumber++;
                    columnNumber = 1;
                }
            }
            else
            {
                columnNumber++;
                // Matches when the window from pointer to the current character ends in "<%".
                if(Pattern.matches(".*<\\%",oriContent.substring(pointer,index+1)))
                {
                    if(isFindToken)
                    {
                        throw new Exception("第"+lineNumber+"行，第"+columnNumber+"字符: 定义标记<%包含错误");
                    }
                    isFindToken=true;
                    pointer = index;
                    // Takes the text up to, but not including, '<'. For "ab<%x%>", '%' is at 3, so
                    // substring(0,2) gives "ab".
                    if(index-1-prePointer>0) parentNode.jjtAddChild(getHtmlTextNode(prePointer,index-1));
                }
                else if(Pattern.matches(".*\\%>",oriContent.substring(pointer,index+1)))
                {
                    if(!isFindToken)
                    {
                        throw new Exception("第"+lineNumber+"行，第"+columnNumber+"字符: 定义标记%>没有匹配的<%标记");
                    }
                    // pointer is the '%' of "<%" and index is the '>' of "%>", so the delimiters
                    // are excluded. In the example, substring(4,5) gives "x" and prePointer
                    // becomes 7.
                    token = getToken0(oriContent.substring(pointer+1,index-1));
                    pointer = index;
                    prePointer = index + 1;
                    isFindToken = false;
                    // index is not advanced, so the next call starts on '>', which matches neither
                    // pattern.
                    return token;
                }
            }
	        index++;
	    }
	    // Type -1 signals the end of input to statement.
	    return new SimpleToken();
	}
	
	private SimpleToken getToken0(String type)
	{
        SimpleToken token = new SimpleToken();
	    if (type.trim().toUpperCase().startsWith(strLoopStart))
        {
            token.type = 2;
        }
        else if (type.trim().equalsIgnoreCase(strLoopEnd))
        {
            token.type = 3;
        }
        else if (type.trim().equalsIgnoreCase(strNext))
        {
            token.type = 4;
        }
	    else if(Pattern.matches("[a-zA-Z][a-zA-Z0-9_]*.?\\.?([a-zA-Z][a-zA-Z0-9_]*)*",type.trim())||Pattern.matches("(c|C)_.+",type.trim()))
	    {
	        token.type = 10;
	    }
        token.image = type.trim();
	    return token;
	}
	
	/**
	 * Source of ids for the blocks built by statement, raised on each call.
	 */
	int x = 100;
	/**
	 * Reads the bounds from a tag such as "DO WHILE(2,5)", giving {2,5}. They are read only when
	 * '(' comes before ',' and ',' comes before ')'; a missing or non-integer part stays 0.
	 */
	private static int[] getInitValues(String image)
    {
        int[] iv = new int[2];
//      initialize the iv, default value is zero.
        int pos0 = image.indexOf("(");
        int pos1 = image.indexOf(",");
        int pos2 = image.indexOf(")");
        if(pos0 != -1 && pos2 > pos1 && pos1 > pos0)
        {
            if(StringTools.isInteger(image.substring(pos0+1,pos1).trim()))
	        {
	            iv[0] = Integer.parseInt(image.substring(pos0+1,pos1).trim());
	        }
            if(StringTools.isInteger(image.substring(pos1+1,pos2).trim()))
            {
	            iv[1] = Integer.parseInt(image.substring(pos1+1,pos2).trim());
	        }
        }
        return iv;
    }
	
	/**
	 * The index parameter shadows the field and counts loops, naming counter variables rather than
	 * pointing into the content.
	 */
	private SimpleNode statement(int index) throws Exception
	{
	    SimpleToken token = null;
	    SimpleNode currentNode = new ASTBlock(null,x++);
	    boolean isEnd = false;
	    while(isEnd == false && (token=findToken(currentNode)).type!=-1)
	    {
	        switch(token.type)
	        {
	            case 2://type=2, DO WHILE
	                // Each DO WHILE raises this block's counter, so the first top-level loop uses
	                // _item_1 and a loop inside its body uses _item_2.
	                index++;
	                int[] iv = getInitValues(token.image);
	                unFixedLoop++;
	            	Fornext loop = new Fornext(null,11);
	            	ASTAssignment assi = new ASTAssignment(null,10);
	            	assi.setVariableName(varaibleName+index);
	            	assi.addConstant(new Integer(iv[0]));
	            	loop.jjtAddChild(assi);
	            	ASTLTNode lt = new ASTLTNode(null,20);
	            	ASTVariable left = new ASTVariable(null,21);
	            	left.setVariableName(varaibleName+index);
	            	lt.jjtAddChild(left);
	            	ASTVariable right = new ASTVariable(null,21);
	            	// A positive end bound is bound to the limit variable _item_N_0; otherwise the
	            	// counter is compared with a variable named length.
	            	if(iv[1]>0)right.setVariableName(varaibleName+index+"_0",new Integer(iv[1]));
	            	else right.setVariableName("length");
	            	lt.jjtAddChild(right);
	            	loop.jjtAddChild(lt);
	            	ASTVariable left0 = new ASTVariable(null,21);
	            	left0.setVariableName(varaibleName+index);
	            	ASTAddNode add = new ASTAddNode(null,22);
	            	add.addConstant(1);
	            	add.jjtAddChild(left0);
	            	ASTAssignment assi0 = new ASTAssignment(null,10);
	            	assi0.setVariableName(varaibleName+index);
	            	assi0.jjtAddChild(add);
	            	loop.jjtAddChild(assi0);
	                currentNode.jjtAddChild(loop);
	                // The recursive call consumes tokens through the matching LOOP, or up to the
	                // end of input.
	                SimpleNode node = statement(index);
	                loop.jjtAddChild(node);
	                ASTOutPut p = new ASTOutPut(null,33);
	                p.setVariableName("#index:"+varaibleName+index);
	                // In the body, the index output comes first and the parent output comes last.
	                node.insert(p,0);
	                ASTOutPut p1 = new ASTOutPut(null,55);
	                p1.setVariableName("#parent:");
	                node.jjtAddChild(p1);
	                break;
	            case 3:
	                // Ends this block, which returns it to the DO WHILE case that recursed.
	                unFixedLoop--;
	                isEnd = true;
	                break;
	            case 4:
	                // NEXT emits the same increment as the loop step, using this block's counter
	                // name, followed by parent and index outputs, the reverse of their order in a
	                // loop body.
	                ASTVariable incLeft0 = new ASTVariable(null,21);
	            	incLeft0.setVariableName(varaibleName+index);
	            	ASTAddNode inc = new ASTAddNode(null,22);
	            	inc.addConstant(1);
	            	inc.jjtAddChild(incLeft0);
	            	ASTAssignment incAssi0 = new ASTAssignment(null,10);
	            	incAssi0.setVariableName(varaibleName+index);
	            	incAssi0.jjtAddChild(inc);
	                currentNode.jjtAddChild(incAssi0);
	                ASTOutPut p10 = new ASTOutPut(null,66);
	                p10.setVariableName("#parent:");
	                currentNode.jjtAddChild(p10);
	                ASTOutPut p11 = new ASTOutPut(null,77);
	                p11.setVariableName("#index:"+varaibleName+index);
	                currentNode.jjtAddChild(p11);
	                break;
	            case 10:
	                // The tag text itself serves as the variable name to output.
	                ASTOutPut vs = new ASTOutPut(null,1300);
	                vs.setVariableName(token.image);
	                currentNode.jjtAddChild(vs);
	                break;
	        }
	    }
	    return currentNode;
	}
	
	private Node getHtmlTextNode(int start,int end)
	{
	    ASTConstant html = new ASTConstant(null,44);
	    // end is exclusive.
	    html.setContent(oriContent.substring(start,end),2);
	    return html;
	}
	/**
	 * One classified tag: image holds the trimmed text and type is 2, 3, 4 or 10, or -1 for none.
	 */
	class SimpleToken
	{
	    String image;
	    int type = -1;
	    public SimpleToken()
	    {
	    }
	}
	
	/**
	 * Builds a fixed sample tree: a root with two children, each having one child.
	 */
	private static ItemNode getItemNode()
	{
	    ItemNode node = new ItemNode();
	    ItemNode node1 = new ItemNode();
	    node1.setName("测试1");
	    ItemNode node2 = new ItemNode();
	    node2.setName("政府工作");
	    ItemNode node21 = new ItemNode();
	    node21.setName("子目录");
	    node2.add(node21);
	    node.add(node1);
	    node.add(node2);
	    ItemNode node11 = new ItemNode();
	    node11.setName("子目录0");
        node1.add(node11);
	    node.setName("根节点");
	    return node;
	}
	
	/**
	 * Opens a JDBC connection to a local database, has ResourceFactory load the top node for id,
	 * and closes the connection in finally.
	 */
	private static ItemNode getItemNode0(String id) throws Exception
	{
	    Connection conn = null;
        try
        {
            Class.forName("org.gjt.mm.mysql.Driver");
            conn = DriverManager.getConnection( "jdbc:mysql://localhost:3306/test?useUnicode=true&characterEncoding=GBK","root", "<password>");
            ItemNode node = new ItemNode();
            ResourceFactory rf = new ResourceFactory();
            rf.setConnection(conn);
            node = rf.getTopNode(id,null,0,2);
            return node;
        }
        catch(Exception e)
        {
            throw e;
        }
        finally
        {
            // A failure on close is ignored, so it cannot replace an exception thrown in the try
            // block.
            if(conn != null)try{conn.close();}catch(Exception e){}
        }
	}
	
	/**
	 * Parses a template file from a fixed path, renders it against the sample tree with GBK
	 * encoding and prints the result.
	 */
	public static void main(String[] args) throws Exception
	{
	    FileReader file = new FileReader("d:\\test.txt");
	    SimpleNode node = new ItemUnitParser().parse(file);
	    ItemContext context = new ItemContext(getItemNode(),null);
	    StringWriter writer = new StringWriter();
	    node.render(context,writer,"GBK");
	    System.out.println(writer.toString());
	}
}
