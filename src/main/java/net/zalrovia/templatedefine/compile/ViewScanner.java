/*
 * Turns a template's generated HTML into compiled output. The constructor renders the page with a
 * placeholder, rewrites its first charset name and encodes it to bytes. getContent then scans
 * those bytes for scriptlet, button, select and MINDEX= tokens plus a fixed set of single markers,
 * keeping each as a Mark node in a doubly linked list ordered by start offset, with a stack
 * pairing opening and closing tokens. doWithLinkTable prunes that list and merges the single
 * markers in, and getContent walks it once, copying the bytes between marks, writing replacements
 * and prefixing a header. The list head and stack are not reset between calls, so a second
 * getContent call would append to the list left by the first.
 */
package net.zalrovia.templatedefine.compile;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Stack;

import net.gartania.engine.node.TemplateNodeParser;
import net.zalrovia.eo.TemplateField;
import net.zalrovia.templatedefine.eo.A_TemplateParser;
import net.zalrovia.templatedefine.eo.ComplieComponent;
import net.zalrovia.templatedefine.eo.I_TemplateScanner;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * <p>Title: 模板标记扫描</p>
 */

public class ViewScanner implements I_TemplateScanner {

  /**
   * When true, the constructor swaps the page's first charset name for a runtime expression
   * instead of a fixed name.
   */
  private boolean isDynamicEncoding = Configuration.getInstance().isDynamicEncoding();
  /**
   * Charset for every String-to-byte conversion here, including the template itself and all
   * inserted text.
   */
  private static String saveEncoding = Configuration.getInstance().getSaveEncoding(); //保存编码方式

  private static String contentEncoding = Configuration.getInstance().getContentEncoding(); //模版页面编码

  /**
   * Tail of the list while createMarkLinkTable appends; startMark is its head, and Mark.delete
   * moves the head forward when the first node is removed.
   */
  private Mark currentMark = null;
  private Mark startMark = null;

  private A_TemplateParser theParser = null;

  private byte[] originalStream = null; //模版页面内容，数组


  /**
   * Scan offset shared by createMarkLinkTable and getMark; getMark uses it as the start offset of
   * the mark it builds.
   */
  private int pointer = 0; //指针
  /**
   * Filled by the constructor; getMark uses these lengths to find the byte after an opening token
   * and the last byte of a closing one.
   */
  private int[] eachArrLen = new int[symbolData.length]; //匹配的长度
  /**
   * compareByte and compareMark check against this so a token near the end is not matched past the
   * array; it stays 0 when no template bytes were loaded.
   */
  private int totalLength = 0; //原始模板的总长度

  /**
   * Holds opening marks until their closing token is seen; anything left after scanning makes
   * doWithLinkTable fail.
   */
  private Stack markStack = new Stack(); //标签栈

  /**
   * Row of eachType given to the single markers found by getCommonMark.
   */
  private static final int COMMON_INDEX=7;


  private static final byte BLANK = (byte) 32; //空格
  private static final byte DOUBLE_QUOTE = (byte) 34; //双引号
  private static final byte LG_MARK = (byte) 62; //>
  /**
   * geAttrValue compares by bit masking, so a lowercase "name=" also matches this pattern.
   */
  private static final byte[] BT_NAME = "NAME=".getBytes(); //name=

  /**
   * First line of the header that getContent puts in front of the compiled body.
   */
  private static final String VERSION_MARK = "CM3.0\r\n"; //版本号

  private static final int POSITION_BEFORE = 1; //开始标签
  private static final int POSITION_END = 2; //结束标签

  private static final byte CHAR_UNDERLINE = (byte) 95; //下划线

  /**
   * Leading byte of a scriptlet name that makes isExistElement look the rest up as a field; the
   * component byte selects a component lookup instead.
   */
  private static final byte CUSTOM_FIELD = (byte) 70; //字段
  private static final byte CUSTOM_VARIABLE = (byte) 86; //变量
  private static final byte CUSTOM_COMPONENT = (byte) 67; //组件
  private static final byte CUSTOM_CHANGE = (byte) 86; //dhtml改变表单元素的值

  /**
   * Markers found by plain text search anywhere in the page, regardless of nesting; the fourth
   * entry is the same placeholder the constructor passes to generateHTML.
   */
  private byte[][] singleMark ={"<BODY".getBytes(),"</BODY>".getBytes(),"</HTML>".getBytes(),
      "----REPLACE_CONTEXT_PAHT----".getBytes(),"----REPLACE_ITEM_QUERYSTRING----".getBytes(),
      "----ADDITION_FORM_ELEMENT----".getBytes()
  };
  /**
   * Codes written as <%=code%> for the matching singleMark entries; it is shorter than singleMark,
   * so getCommonMark maps every entry from the fourth on to "S_".
   */
  private String[] strSingleMartk ={"^B","$B","$H","S_"};
  /**
   * Type pair per token: the first char groups an opening token with its closing one, the second
   * is 0 for opening, 1 for closing, 2 for an attribute and 3 for a single marker; rows 0 to 6
   * follow symbolData order.
   */
  private char[][] eachType = {{'1','0'}, //begin <%
                               {'1','1'}, //end  %>
                               {'2','0'}, //begin <BUTTON
                               {'2','1'},//END </BUTTON>
                               {'3','0'}, //begin <select
                               {'3','1'},//end </SELECT>
                               {'4','2'},//MINDEX=
                               {'9','3'}//单一标签
  };

  /**
   * Tokens are uppercase because input bytes a to z are folded to uppercase before comparison;
   * each opening token sits at an even index just before its closing one.
   */
  private static byte[][] symbolData = {"<%".getBytes(),
                                        "%>".getBytes(),
                                        "<BUTTON".getBytes(),
                                        "</BUTTON>".getBytes(),
                                        "<SELECT".getBytes(),
                                        "</SELECT>".getBytes(),
                                        "MINDEX=".getBytes()
                                       };
  /**
   * With a null parser no bytes are loaded; the finally block sets totalLength from whatever
   * stream was built.
   */
  public ViewScanner(A_TemplateParser parser) throws Exception {
    try {
      theParser = parser;
      for(int i=0; i<eachArrLen.length;i++){
        eachArrLen[i] = symbolData[i].length;
      }
      if(parser!=null){
        // The placeholder given here is singleMark's fourth entry, so the scan finds it again as a
        // single marker.
        String _content =  parser.generateHTML("----REPLACE_CONTEXT_PAHT----");
        if(this.isDynamicEncoding){
            // The inserted expression is itself a scriptlet whose name begins with '=', which
            // isExistElement rejects, so getContent writes it back as "<%=_contentEncoding_%>"
            // unchanged.
            _content= _content.replaceFirst("gb2312","<%=_contentEncoding_%>");
        }else{
            // A gbk or gb2312 target leaves the declared charset as generated; any other target
            // replaces only its first occurrence.
            if(contentEncoding.equalsIgnoreCase("gbk") || contentEncoding.equalsIgnoreCase("gb2312")){
                //source encoding
            }else{
                //replace encoding
                _content = _content.replaceFirst("gb2312",contentEncoding);
            }
        }
        originalStream=_content.getBytes(saveEncoding);
      }
    }
    catch (Exception ex) {
      throw ex;
    }
    finally{
      if(originalStream!=null){
        totalLength = originalStream.length;
      }
    }
  }
  /**
   * Writes the given bytes to a fixed local file path, replacing its contents.
   */
  private void testSave(byte[] bytes)throws Exception{
        FileOutputStream out = new FileOutputStream("d:\\tt.txt");
        out.write(bytes);
        out.close();
 }
  /**
   * Maps a marker's bytes to its code by exact comparison with singleMark; the index is clamped to
   * the last code, so for example index 5 yields strSingleMartk[3], "S_". Returns null when
   * nothing matches.
   */
  private String getCommonMark(byte[] marks){
    int index = -1;
    for(int i=0;i<this.singleMark.length;i++)
    {
      if(compareTwoBytes(marks,singleMark[i]))
      {
        index = i;
        break;
      }
 }
 return index==-1?null:strSingleMartk[index>=strSingleMartk.length?strSingleMartk.length-1:index];
  }
  /**
   * Builds and prunes the mark list, then returns header bytes followed by body bytes. wStartPos
   * is the first original byte not yet copied, wEndPos the end of the slice about to be copied;
   * bytes between marks pass through unchanged.
   */
  public byte[] getContent() throws
      Exception {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    ByteArrayOutputStream headIndexInfo = new ByteArrayOutputStream();
    Mark temp = null;
    Mark previous = null;
    Mark next = null;

    createMarkLinkTable();
    doWithLinkTable();
    //********************************************************//
    int wStartPos = 0;
    int wEndPos = 0;
    temp = startMark;
    String strMark = null;
    ComplieComponent compileComponent = this.theParser.getComplieComponent();
    //
    headIndexInfo.write(VERSION_MARK.getBytes());
    //
    try {
      while (temp != null) {
        // Single markers have an exclusive endPos (start plus marker length), so copying resumes
        // at endPos without adding one.
        if(temp.type[0]==eachType[COMMON_INDEX][0]&&temp.type[1]==eachType[COMMON_INDEX][1]){
          strMark = this.getCommonMark(temp.name);
          if(strMark!=null){
              wEndPos = temp.startPos;
              if ((wEndPos - wStartPos) > 0) {
                bos.write(originalStream, wStartPos, wEndPos - wStartPos);
              }
              // Component HTML and the <%=code%> marker are written only when the parser has
              // components; otherwise only the marker text itself goes out.
              if(compileComponent!=null&&this.theParser.getComponentSize()>0){
                String _temp = null;
                // Top HTML goes before the opening body marker and is made to end with CRLF; tail
                // HTML goes before the closing body marker and is made to start with CRLF.
                if(strMark.equals("^B")){
                  _temp = compileComponent.getCompileTopHtml();
                  if(_temp!=null&&!_temp.equals("")){
                      if(!_temp.endsWith("\r\n")){
                          _temp += "\r\n";
                      }
                  }
                }else if(strMark.equals("$B")){
                  _temp = compileComponent.getCompileTailHtml();
                  if(_temp!=null&&!_temp.equals("")){
                      if(!_temp.startsWith("\r\n")){
                          _temp = "\r\n"+_temp;
                      }
                  }
                }
                if(_temp!=null){
                //with all component
                  bos.write(_temp.getBytes(saveEncoding));
                }
                bos.write(new StringBuffer("<%=").append(strMark).append("%>").toString().getBytes(saveEncoding));
              }
              // The marker is written from singleMark's uppercase bytes, not from the source, so
              // "<body" in the page comes out as "<BODY".
              bos.write(temp.name);
          }
          wStartPos = temp.endPos;
          temp = temp.nextMark;
          continue;
        }
        if (temp.index == 0) { //<%
          //去掉无用标签
          previous = temp.previousMark;
          // A scriptlet right after a button mark is dropped when both leading name bytes contain
          // every bit of the component byte; wStartPos is left as it is, so no replacement is
          // written for it.
          if (previous != null && previous.index == 2 && (((previous.name[0] &
              CUSTOM_COMPONENT) == CUSTOM_COMPONENT) && ( (temp.name[0] &
              CUSTOM_COMPONENT) == CUSTOM_COMPONENT))) {
            temp = temp.nextMark;
            continue;
          }
          //
          wEndPos = temp.startPos; //<%
          if ( (wEndPos - wStartPos) > 0) {
            bos.write(originalStream, wStartPos, wEndPos - wStartPos);
          }
          // The first name byte selects the lookup kind and the element name starts at byte 2, so
          // for "F_amount" field "amount" is looked up; a found element is written as an output
          // expression "<%=...%>", anything else is written back as a plain scriptlet.
          if (temp.name.length >= 2&&this.isExistElement(new String(temp.name, 2, temp.name.length - 2,saveEncoding),
                                         temp.name[0])) {
            bos.write(symbolData[0]);
            bos.write('=');
            bos.write(temp.name);
            bos.write(symbolData[1]);
          }
          else {
            bos.write(symbolData[0]);
            bos.write(temp.name);
            bos.write(symbolData[1]);
          }
          // A scriptlet's endPos is the last byte of "%>", so one is added to resume after it.
          wStartPos = temp.endPos + 1; //当前%>后的指针位置
        }
        // For a button whose next mark is a scriptlet lying inside it, the whole button element up
        // to the end of its closing tag is left out of the output.
        if (temp.index == 2) { //<button 处理button联合标签
          next = temp.nextMark;
          if (next != null && next.index == 0 && next.name!=null && temp.startPos < next.startPos && temp.endPos > next.endPos) {
            wEndPos = temp.startPos;
            bos.write(originalStream, wStartPos, wEndPos - wStartPos);
            wStartPos = temp.endPos + 1; //当前</button>后的指针位置
            // If the scriptlet names an existing element it replaces the button as an output
            // expression, is removed from the list so the walk skips it, and its name is recorded
            // in the header.
            if (temp.startPos < next.startPos &&
                temp.endPos >
                next.endPos
                &&
                (this.isExistElement(new String(next.name, 2, next.name.length - 2,saveEncoding),
                                     next.name[0]))) {
              bos.write(symbolData[0]);
              bos.write('=');
              bos.write(next.name);
              bos.write(symbolData[1]);
              next.delete();
              //generate headIndexInfo
              headIndexInfo.write(next.name);
              headIndexInfo.write(13);
              headIndexInfo.write(10);
              //
            }
          }
        }
        else if (temp.index == 6) { //MINDEX=
          // MINDEX= attributes still in the list are stripped together with one space before them;
          // for ' MINDEX="3">' the text ' MINDEX="3"' is dropped and '>' kept, because getMark
          // puts endPos one past the closing quote.
          wEndPos = temp.startPos;
          if (originalStream[wEndPos - 1] == BLANK) {
            wEndPos = wEndPos - 1;
          }
          bos.write(originalStream, wStartPos, wEndPos - wStartPos);
          wStartPos = temp.endPos;
        }
        // Select marks have no branch here, so their bytes pass through with the surrounding text.
        temp = temp.nextMark;
      }
      if(wStartPos<0){
          throw new Exception("模板格式错误，模板内容可能被强制修改");
      }
      // Copies everything after the last handled mark; with no marks at all this is the whole
      // template.
      bos.write(originalStream, wStartPos,originalStream.length- wStartPos); //写出剩余内容
      bos.close();

    }catch(Exception ex){
      ex.printStackTrace();
      throw ex;
    }
     // A blank CRLF line closes the header, separating it from the body in the returned array.
     headIndexInfo.write(13);
     headIndexInfo.write(10);

     byte[] content = new byte[headIndexInfo.size()+ bos.size()];

    int tempLength = headIndexInfo.size();

     System.arraycopy(headIndexInfo.toByteArray(),0,content,0,tempLength);

     int tempLength1 = bos.size();

     System.arraycopy(bos.toByteArray(),0,content,tempLength,tempLength1);

   // Only the body, decoded with the save charset, is passed to TemplateNodeParser; nothing it
   // returns is kept, but anything it throws leaves getContent.
   new TemplateNodeParser().parse(new String(bos.toByteArray(),saveEncoding));

    return content;
  }
  /**
   * A field name counts as found if the parser has that field, if it ends in "_code" and the field
   * without the suffix is a code item (e.g. "city_code" when "city" is one), or if any file field
   * uses it as form control name. Component names count when getComponent returns non-null; other
   * type bytes give false.
   */
  private boolean isExistElement(String name,byte type)
  {
    if(type==CUSTOM_FIELD){
      boolean isExist = this.theParser.getFieldByName(name)!=null;
      //代码项字段的代码控件(控件名_code)
      TemplateField codeField = name.endsWith("_code")?this.theParser.getFieldByName(name.substring(0,name.length()-5)):null;
      isExist = isExist||(codeField!=null&&codeField.isCodeItem());
      if(!isExist)
      {
          for(int x=0;x<this.theParser.fileLength();x++)
          {
            if(theParser.getFileField(x).getFormCtrlName().equals(name))
            {
              isExist = true;
              break;
            }
          }
      }
      if(!isExist&&name.indexOf("=")==-1)
      {
        System.out.println("编译警告: 字段["+name+"]在模板上有绑定标记，但没有定义模板字段");
      }
      return isExist;
    }
    else if(type==CUSTOM_COMPONENT)
    {
      if(this.theParser.getComponent(name)!=null){
        return true;
      }else{
        return false;
      }
    }
    return false;
  }
  /**
   * Any remaining mark whose endPos is not past startPos fails the compile, which includes an
   * opening token never closed, since its endPos stays -1.
   */
  private void doWithLinkTable() throws
      Exception {
    Mark temp = null;
    Mark previous = null;

    temp = startMark;
    Mark[] commonMarks = this.getCommonMark();

    // With no tag marks the single markers alone form the list, but createLinkTable1 builds it
    // only from more than three of them.
    if(temp==null)
    {
      startMark = createLinkTable1(commonMarks);
      return;
    }

    while (temp != null) {
      if (temp.endPos <= temp.startPos) {
        throw new Exception("模板格式错误，请核对");
      }

      // An attribute mark lying strictly inside the preceding mark is removed, so MINDEX= inside a
      // scriptlet, button or select element stays in the output as text.
      if (temp.type[1] == '2') {
        previous = temp.previousMark;
        if (previous != null) {
          if (temp.startPos >
              previous.startPos &&
              temp.endPos <
              previous.endPos) {
            temp.delete();

          }
        }
      }
      // Removes buttons and selects where no NAME= value was found and empty scriptlets; MINDEX=
      // marks never get a name and are kept.
      if(temp.name==null){
        if(temp.index!=6)
        {
          temp.delete();
        }
      }
      temp = temp.nextMark;
    }
    if(startMark==null)
    {
      startMark = createLinkTable1(commonMarks);
    }
    else
    {
      insertMark(commonMarks,startMark);
    }

    if (!markStack.isEmpty()) {
      throw new Exception("模板中内容标记不匹配，请核对");
    }
  }
 /**
  * Merges the markers, already in ascending offset order, into the list: each goes before the
  * first mark starting after it, and the next search resumes there. Once a marker finds no later
  * mark, it and all after it are appended behind tailMark, the last mark passed; inserting before
  * the head makes the marker the new startMark.
  */
 private void insertMark(Mark[] commonMarks,Mark startMark)
 {
     Mark temp = null;
     Mark tailMark = null;
     Mark tempPre = null;
     int x =0;
     boolean isCanInsert = false;
    if(commonMarks!=null)
    {
        for(x=0;x<commonMarks.length;x++)
        {
          if(x==0)
          {
            temp = startMark;
          }
          else
          {
            if(isCanInsert)
            {
                 temp = commonMarks[x-1].nextMark;
            }
          }
          isCanInsert = false;
          while(temp!=null)
          {
                if(commonMarks[x].startPos>=temp.startPos)
                {
                    tailMark = temp;
                    temp = temp.nextMark;
                }
                else
                {
                  if(temp==this.startMark)
                  {
                    this.startMark = commonMarks[x];
                  }
                    tempPre = temp.previousMark; //save
                    commonMarks[x].nextMark = temp;

                    if(tempPre!=null)
                    {
                      tempPre.nextMark = commonMarks[x];
                    }
                    temp.previousMark = commonMarks[x];
                    isCanInsert = true;
                    break;
                }
          }
          if(!isCanInsert)
          {
            break; //end for
          }
        }
        for(int y=x;y<commonMarks.length;y++)
        {
          commonMarks[y].previousMark = tailMark;
          tailMark.nextMark = commonMarks[y];
          tailMark = commonMarks[y];
        }
    }
 }
  /**
   * Links the markers in array order and returns the head; with three or fewer markers, or none,
   * it returns null.
   */
  private Mark createLinkTable1(Mark[] commonMarks)
  {
      Mark sMark = null;
      Mark previousMark = null;
      if(commonMarks!=null&&commonMarks.length>3)
      {
          for(int x=0;x<commonMarks.length;x++)
          {
              if(x==0)
              {
                sMark = commonMarks[x];
              }
              commonMarks[x].previousMark = previousMark;
              if(previousMark!=null)
              {
                previousMark.nextMark = commonMarks[x];
              }
              previousMark = commonMarks[x];
          }
          return sMark;
      }
      return sMark;

  }
  /**
   * Tests every byte offset against all singleMark entries with case folding and records each hit
   * with endPos one past the marker; returns null, not an empty array, when nothing is found.
   */
  private Mark[] getCommonMark()throws Exception{
      ArrayList list = new ArrayList();
      int index = -1;
      Mark[] commonMarks = null;
      int tempPoint = 0;
      Mark tempMark = null;
      try{
          while(tempPoint<originalStream.length)
          {
            index = this.compareMark(tempPoint,singleMark);
            if(index!=-1)
            {
              tempMark = new Mark(eachType[COMMON_INDEX],singleMark[index],tempPoint,tempPoint+singleMark[index].length);
              list.add(tempMark);
            }
            tempPoint++;
          }
      }
      catch(Exception ex)
      {
         throw ex;
      }
      if(list.size()>0)
      {
        commonMarks = new Mark[list.size()];
        commonMarks = (Mark[])list.toArray(commonMarks);
      }
      return commonMarks;
  }
  /**
   * Tokens are tested at every byte offset; opening and attribute marks are appended to the list,
   * while closing marks only complete their opening mark inside getMark. On failure the list head
   * is cleared before rethrowing.
   */
  private void createMarkLinkTable() throws Exception
  {
    int index = -1;
    Mark tempMark = null;
    try{
        pointer = 0;
        while (pointer < originalStream.length) {
          index = compareByte(pointer);
          if (index != -1) {
            tempMark = getMark(index);
            if(tempMark!=null && tempMark.type[1]!='1')
            {
              if (startMark == null) {
                startMark = tempMark;
                currentMark = tempMark;
              }
              else {
                currentMark.nextMark = tempMark;
                tempMark.previousMark = currentMark;
                currentMark = tempMark;
              }
            }
          }
          pointer++;
        }
    }
    catch(Exception ex)
    {
        startMark =null;
        throw ex;
    }
  }
  /**
   * Opening tokens are pushed; a closing token pops the stack, must belong to the same group, and
   * sets the opening mark's endPos to the last byte of the closing token and its name from the
   * span between. Example: "<%x%>" at offset 10 has its closing token at 13, so endPos = 13+2-1 =
   * 14 and the name is "x".
   */
  private Mark getMark(int index) throws Exception
  {
    Mark aMark = null;
    Mark tempMark = null;
    byte[] name = null;
    int tempEndPos = 0;
    aMark = new Mark(eachType[index], null, pointer, -1);
    aMark.index = index;
    if(aMark.type[1]=='0')
    {
      aMark.position = ViewScanner.POSITION_BEFORE;
      markStack.push(aMark);
    }
    else if(aMark.type[1]=='1')
    {
      aMark.position = ViewScanner.POSITION_END;
      if(markStack.size()<=0)
      {
        // (type[0]-48)*2-1 picks the group's closing token for the message, e.g. group '2' gives
        // symbolData[3], "</BUTTON>".
        throw new Exception("模板匹配错误， 多出的"+StringTools.toHtmlString(new String(symbolData[(aMark.type[0]-48)*2-1])));
      }
      tempMark = (Mark)markStack.pop();
      if(tempMark==null||tempMark.position!=POSITION_BEFORE)
      {
        throw new Exception("模板匹配错误， 多出的"+StringTools.toHtmlString(new String(symbolData[(aMark.type[0]-48)*2-1])));
      }
      else
      {
          if(tempMark.type[0]!=aMark.type[0])
          {
            throw new Exception("模板匹配错误!");
          }
      }
      tempMark.endPos = aMark.startPos + eachArrLen[index] -1; //%>
      name = geAttrValue(tempMark.index, tempMark.startPos + eachArrLen[tempMark.index],
                                              aMark.startPos, BT_NAME,
                                              originalStream);
      tempMark.name = name;
    }
    else if(aMark.type[1]=='2')
    {
        // The value starts right after "MINDEX="; a quoted value ends at the closing quote, moved
        // one past it for group '4', an unquoted one at a space or '>'.
        int y = aMark.startPos +eachArrLen[index];
        if(originalStream[y]==DOUBLE_QUOTE) //双引号
        {
            y++;
            for(tempEndPos=y;tempEndPos<originalStream.length;tempEndPos++)
            {
              if(originalStream[tempEndPos]==DOUBLE_QUOTE)//双引号
              {        if(aMark.type[0]=='4'){
                tempEndPos++;
                }
                break;
              }
            }
        }
        else
        {
          for(tempEndPos=y;tempEndPos<originalStream.length;tempEndPos++)
          {
            if(originalStream[tempEndPos]==BLANK ||originalStream[tempEndPos]==LG_MARK)
            {
                break;
            }
          }
        }
        aMark.endPos = tempEndPos;

    }
    return aMark;
 }

  /**
   * For a scriptlet (index 0) returns the raw bytes between the tokens; otherwise searches the
   * span for desc, a byte matching when it holds every bit of the pattern byte, and returns the
   * value after it, e.g. "ok" for '<BUTTON NAME="ok">'. Returns null for an empty span or when
   * desc is absent.
   */
  private byte[] geAttrValue(int index, int intStartPos, int intEndPos,
                             byte[] desc,
                             byte[] target) {
    byte[] btName = null;
    boolean isMatch = false;
    int i = 0, j = 0, tempLength = desc.length;
    int intEndValuePos = 0;
    if (intEndPos <= intStartPos) {
      return null;
    }
    if (index != 0) {
      //查找
      for (i = intStartPos, j = 0; i < (intEndPos - tempLength - 1); i++) {
        if ( (target[i] & desc[0]) == desc[0]) {
          isMatch = true;
          for (int x = 1; x < desc.length; x++) {
            if ( (target[i + x] & desc[x]) != desc[x]) {
              isMatch = false;
              break;
            }
          }
          if (isMatch) {
            break;
          }
        }
        j++;
      }
      //
      if (isMatch) {
        //获得结束点
        //NAME="right"
        i = i + desc.length;
        if (target[i] == DOUBLE_QUOTE) {
          i++;
          // The value scan runs to the array end, not the tag end, so without a terminator the
          // value extends to the end of the template.
          for (intEndValuePos = i; intEndValuePos < target.length; intEndValuePos++) {
            if (target[intEndValuePos] == DOUBLE_QUOTE) {
              break;
            }
          }
        }
        else {
          for (intEndValuePos = i; intEndValuePos < target.length; intEndValuePos++) {
            if (target[intEndValuePos] == BLANK||target[intEndValuePos]==LG_MARK) {
              break;
            }
          }
        }
        btName = new byte[intEndValuePos - i];
        System.arraycopy(target, i, btName, 0, intEndValuePos - i);
      }
    }
    else {
      btName = new byte[intEndPos - intStartPos];
      System.arraycopy(target, intStartPos, btName, 0,
                       intEndPos - intStartPos);
    }
    return btName;
  }
  /**
   * Returns the first symbolData index matching at startPos, or -1; bytes a to z are folded by
   * subtracting 32, while other bytes, including non-ASCII ones, which are negative as Java bytes,
   * compare unchanged.
   */
  private int compareByte(int startPos)
  {
    int index = -1;
    boolean isMatch = false;
    int j=0;
    int tempByte = -1;

    for(int i=0;i<symbolData.length;i++){
      isMatch = true;
      for(j=0;j<eachArrLen[i];j++)
      {
        if(startPos+j>=totalLength)
        {
            isMatch = false;
            break;
        }
        tempByte = originalStream[startPos+j];
        if(tempByte>=97&&tempByte<=122)
        {
            tempByte = tempByte -32;
        }
        if(tempByte!=symbolData[i][j])
        {
            isMatch = false;
            break;
        }
      }
      if(isMatch)
      {
        index = i;
        break;
      }
    }
    return index;
  }
  /**
   * Exact, case-sensitive equality; false if either array is null or the lengths differ.
   */
  private boolean compareTwoBytes(byte[] desc,byte[] target)
  {
     boolean isMatch = true;
     if(desc!=null&&target!=null&&desc.length==target.length)
     {
         for(int i=0;i<desc.length;i++)
         {
             if(desc[i]!=target[i])
             {
                 isMatch = false;
                 break;
             }
         }
     }else{
        return false;
      }
     return isMatch;
  }
  /**
   * Same case-folded test as compareByte, against the given table; the first matching entry wins.
   */
  private int compareMark(int startPos,byte[][] bts){
    int index = -1;
    boolean isMatch = false;
    int j=0;
    int tempByte = -1;

    for(int i=0;i<bts.length;i++){
      isMatch = true;
      for(j=0;j<bts[i].length;j++)
      {
        if(startPos+j>=totalLength)
        {
            isMatch = false;
            break;
        }
        tempByte = originalStream[startPos+j];
        if(tempByte>=97&&tempByte<=122)
        {
            tempByte = tempByte -32;
        }
        if(tempByte!=bts[i][j])
        {
            isMatch = false;
            break;
        }
      }
      if(isMatch)
      {
        index = i;
        break;
      }
    }
    return index;
  }
  /**
   * For opening marks endPos is the last byte of the closing token, for single markers one past
   * the marker, and for MINDEX= marks the value end found in getMark.
   */
  class Mark{
    /**
     * symbolData index of the token; stays -1 for single markers.
     */
    int index = -1;//类型下标
    char[] type = null;//类型
    int position = 0;//开始标签或结束标签
    /**
     * Bound name for button and select marks, raw content for scriptlets, marker bytes for single
     * markers.
     */
    byte[] name = null;
    int startPos = 0;
    int endPos = 0;
    Mark previousMark = null;
    Mark nextMark = null;
    Mark(char[] type,byte[] name,int startPos,int endPos)
    {
      this.type = type;
      this.name = name;
      this.startPos = startPos;
      this.endPos = endPos;
    }
    /**
     * Unlinks this node from its neighbours and moves the outer startMark when it is the head; its
     * own links stay, so a loop can still follow nextMark after deleting it.
     */
    void delete()
    {
      Mark o_previousMark = previousMark;
      Mark o_nextMark = nextMark;
      if(o_previousMark!=null)
      {
        o_previousMark.nextMark = o_nextMark;
      }
      if(o_nextMark!=null)
      {
        o_nextMark.previousMark = o_previousMark;
      }
      if(startMark==this)
      {
        startMark = o_nextMark;
      }
    }
  }
  public static void main(String[] args)throws Exception
  {
    Mark temp = null;
      int i = 0;
      byte[] name = null;
      // Built without a parser, so no template bytes are loaded before getContent is called.
      ViewScanner sp = new ViewScanner(null);
      System.out.println(new String(sp.getContent()));
  }
}
