/*
 * Compiles the HTML that a template parser renders into one byte array: an ASCII header (a version
 * line, the header's own byte length, and one "start/end/code" index line per rewritten element),
 * followed by a body. In the body, control-syntax blocks, buttons, MINDEX attributes and boundary
 * markers have been rewritten. The constructor renders the page and encodes it into
 * originalStream. getContent then runs three passes in order. createMarkLinkTable scans the bytes,
 * matching opening and closing symbols through markStack, and links the opening marks into a
 * doubly linked list headed by startMark. doWithLinkTable validates and prunes that list and
 * merges in the boundary marks. A final walk copies the bytes between marks into the body and
 * records the index.
 */
package net.zalrovia.templatedefine.compile;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Stack;

import net.zalrovia.templatedefine.eo.A_TemplateParser;
import net.zalrovia.templatedefine.eo.ComplieComponent;
import net.zalrovia.templatedefine.eo.I_TemplateScanner;
import net.sylaria.util.Configuration;

/**
 * Title:扫描器 Description:扫描模板，生成二进制文件 登记需要处理的标记
 */
public class NormalScanner implements I_TemplateScanner {

    /**
     * Read once per scanner from the shared configuration. The constructor uses them to choose how
     * the page's charset text is replaced and which charset the page is encoded in.
     */
    private boolean isDynamicEncoding = Configuration.getInstance().isDynamicEncoding(); // 是否支持动态编码
    private String saveEncoding = Configuration.getInstance().getSaveEncoding();
    private String contentEncoding = Configuration.getInstance().getContentEncoding();
    /**
     * Tail of the list while createMarkLinkTable appends; it is not used after that pass.
     */
    private Mark currentMark = null; // 链表中当前mark
    private Mark startMark = null; // 链表头部
    /**
     *
     * 需显示的页面模板
     */
    private A_TemplateParser theParser = null;
    /**
     * <BR>
     * 原始模板二进制流
     */
    private byte[] originalStream = null;
    /**
     * <BR>
     * 当前指针
     */
    private int pointer = 0;
    /**
     *
     * 存储各标记符号的字节长度
     */
    private int[] eachArrLen = new int[symbolData.length];

    /**
     * Byte length of originalStream. compareByte and compareMark use it to stop a pattern from
     * reading past the end.
     */
    private int totalLength = 0;

    /**
     * 存储接收到的标志的栈
     */
    private Stack<Mark> markStack = new Stack<Mark>();

    /**
     * Index into eachType, not symbolData, because boundary marks have no entry in symbolData.
     */
    private static final int COMMON_INDEX = 7; // 公共标签索引

    private static final byte BLANK = 0x20;
    private static final byte DOUBLE_QUOTE = 0x22;
    private static final byte LG_MARK = 0x3E; // 大于号的二进制值
    private static final byte[] BT_NAME = "NAME=".getBytes();
    private static final String VERSION_MARK = "CM2.1\r\n"; // 版本号标志
    private static final int POSITION_BEFORE = 1;
    private static final int POSITION_END = 2;
    private static final byte CUSTOM_FIELD = 'F'; // 是否是自定义域
    private static final byte CUSTOM_VARIABLE = 'V'; // 是否是自定义变量
    private static final byte CUSTOM_COMPONENT = 'C'; // 是否是自定义组件
    private static final byte CUSTOM_CHANGE = 'V';

    /**
     * Boundary markers, found case-insensitively by getCommonMark(). The context-path placeholder
     * is inserted into the HTML by the constructor, so the rendered page contains that marker
     * wherever the parser used it.
     */
    private byte[][] singleMark = {"<BODY".getBytes(), "</BODY>".getBytes(), "</HTML>".getBytes(),
            "----REPLACE_CONTEXT_PAHT----".getBytes(), "----REPLACE_ITEM_QUERYSTRING----".getBytes(),
            "----ADDITION_FORM_ELEMENT----".getBytes()};

    /**
     * Codes written into the index for the markers in singleMark, matched by position. It has
     * fewer entries than singleMark, so the extra markers share the last code (see
     * getCommonMark(byte[])).
     */
    private String[] strSingleMartk = {"^B", "$B", "$H", "S_"};

    /**
     * Indexed like symbolData. The first char groups an opening symbol with its closing symbol;
     * getMark refuses a closing symbol whose group differs from the popped mark. The second char
     * gives the role: '0' opening, '1' closing, '2' a single attribute with no closing symbol, '3'
     * a boundary marker.
     */
    private char[][] eachType = {{'1', '0'}, // 控件语法块开始符
            {'1', '1'}, // 控件语法块结束符
            {'2', '0'}, // 标签
            {'2', '1'}, // 标签结束符
            {'3', '0'}, // 下拉框开始
            {'3', '1'}, // 下拉框结束
            {'4', '2'}, // 自定义标签
            {'9', '3'}}; // 自定义的特殊标签的开始和结束 不加索引

    /**
     * The index compareByte returns selects both the entry here and its type in eachType. On a
     * match, the first entry in this order wins.
     */
    private static byte[][] symbolData = {"<%".getBytes(), // 控件语法块开始符
            "%>".getBytes(), // 控件语法块结束符
            "<BUTTON".getBytes(), // 标签
            "</BUTTON>".getBytes(), // 标签结束符
            "<SELECT".getBytes(), // 下拉框开始
            "</SELECT>".getBytes(), // 下拉框结束
            "MINDEX=".getBytes()}; // 自定义的特殊标签

    /**
     * 扫描处理类
     *
     * @param theParser A_TemplateParser 需显示的页面模板
     * @throws Exception
     */
    public NormalScanner(A_TemplateParser theParser) throws Exception {
        this.theParser = theParser;
        // symbolData is static, so it is already filled when this instance array is sized and
        // filled here.
        for (int i = 0; i < eachArrLen.length; i++) {
            eachArrLen[i] = symbolData[i].length;
        }
        try {
            if (theParser != null) {
                // The HTML is rendered with the context-path placeholder, which is itself a
                // boundary marker in singleMark.
                String _content = theParser.generateHTML("----REPLACE_CONTEXT_PAHT----");
                // Only the first "gb2312" in the page is replaced. With dynamic encoding it
                // becomes a "<%...%>" expression, which is later matched as a control block.
                // Otherwise it is replaced with the configured charset, unless that charset is gbk
                // or gb2312.
                if (isDynamicEncoding) {
                    _content = _content.replaceFirst("gb2312", "<%=_contentEncoding_%>");
                } else {
                    if (!contentEncoding.equalsIgnoreCase("gbk") && !contentEncoding.equalsIgnoreCase("gb2312")) {
                        _content = _content.replaceFirst("gb2312", contentEncoding);
                    }
                }
                // All positions kept in marks and in the index are byte offsets into this encoded
                // form, not char offsets.
                originalStream = _content.getBytes(saveEncoding);
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            // With a null parser the stream stays null and totalLength stays 0.
            if (originalStream != null) {
                totalLength = originalStream.length;
            }
        }
    }

    private void testSave(byte[] bytes) throws Exception {
        FileOutputStream out = new FileOutputStream("d:\\tt.txt");
        out.write(bytes);
        out.close();
    }

    /**
     * Maps marker bytes back to their code by exact byte comparison. For example, "</HTML>" is at
     * index 2 and gives "$H". Bytes that match no marker give null.
     */
    private String getCommonMark(byte[] name) {
        int index = -1;
        for (int i = 0; i < singleMark.length; i++) {
            if (compareTwoBytes(name, singleMark[i])) {
                index = i;
                break;
            }
        }

        // Indexes past the end of strSingleMartk are clamped to its last entry. For example,
        // "----ADDITION_FORM_ELEMENT----" at index 5 becomes 3, which gives "S_".
        return (index == -1 ? null : strSingleMartk[index >= strSingleMartk.length ? strSingleMartk.length - 1 : index]);

    }

    /**
     * 获得内容的二进制流
     *
     * @return byte[]
     * @throws Exception
     */
    public byte[] getContent() throws Exception {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream(); // 输出流
        final ByteArrayOutputStream head = new ByteArrayOutputStream(); // 索引信息
        Mark temp = null;
        Mark previous = null;
        Mark next = null;
        StringBuffer indexArea = new StringBuffer();
        byte[] content = null;
        int tempLength = 0;
        int tempLength1 = 0;

        // The list must be built and then cleaned before the walk, because the walk relies on
        // startPos order, endPos values and non-null names.
        createMarkLinkTable();

        doWithLinkTable();

        // wStartPos is the first original byte not yet copied to bos. wEndPos is where the current
        // copy stops. The labels on these two lines read the other way round.
        int wStartPos = 0; // 程序中每标记所在大段位置的后端
        int wEndPos = 0; // 程序中每标记所在大段位置的前端

        temp = startMark;
        ComplieComponent compileComponent = theParser.getComplieComponent();
        try {
            while (temp != null) {
                // 对边界的特殊标记进行处理
                if (temp.type[0] == eachType[COMMON_INDEX][0] && temp.type[1] == eachType[COMMON_INDEX][1]) {
                    String strMark = getCommonMark(temp.name);
                    if (strMark != null) {
                        wEndPos = temp.startPos;

                        if (wEndPos - wStartPos > 0) {
                            bos.write(originalStream, wStartPos, wEndPos - wStartPos);
                        }

                        // An index line reads "start/end/code". The offsets are relative to the
                        // body start, and the header is put in front later.
                        indexArea.append(bos.size());
                        indexArea.append("/");

                        if (compileComponent != null) {
                            String html = null;
                            // Top HTML is forced to end with CRLF and tail HTML to start with
                            // CRLF. An empty string is written as is, and null writes nothing.
                            if (strMark.equals("^B")) {
                                html = compileComponent.getCompileTopHtml();
                                if (html != null && !html.equals("") && !html.endsWith("\r\n")) {
                                    html = html + "\r\n";
                                }
                            } else if (strMark.equals("$B")) {
                                html = compileComponent.getCompileTailHtml();
                                if (html != null && !html.equals("") && !html.startsWith("\r\n")) {
                                    html = "\r\n" + html;
                                }
                            }

                            if (html != null) {
                                bos.write(html.getBytes(saveEncoding));
                            }
                        }

                        // The marker is written back as the uppercase pattern bytes, whatever case
                        // it had in the template. It falls inside the indexed span together with
                        // any inserted HTML.
                        bos.write(temp.name);
                        indexArea.append(bos.size());
                        indexArea.append("/");
                        indexArea.append(strMark);
                        indexArea.append("\r\n");
                    }
                    // A boundary mark's endPos is exclusive, so copying resumes exactly there.
                    wStartPos = temp.endPos;

                    temp = temp.nextMark;
                    continue;
                }

                // For a "<%...%>" block, name holds the bytes between the delimiters. Its first
                // byte is the type code, and the element name starts at offset 2.
                if (temp.index == 0) {
                    previous = temp.previousMark;
                    // The '&' tests only that all bits of 'C' are set in the first byte. When this
                    // test passes for both a block and the BUTTON mark just before it, the block
                    // is not rewritten and wStartPos does not move. Its raw bytes are then copied
                    // with the next segment.
                    if (previous != null && previous.index == 2 && (previous.name[0] & CUSTOM_COMPONENT) == CUSTOM_COMPONENT && (temp.name[0] & CUSTOM_COMPONENT) == CUSTOM_COMPONENT) {
                        temp = temp.nextMark;
                        continue;
                    }

                    wEndPos = temp.startPos;
                    if (wEndPos - wStartPos > 0) {
                        bos.write(originalStream, wStartPos, wEndPos - wStartPos);
                    }

                    // Blocks whose element the parser does not know are left out of the output:
                    // the code below skips them, and wStartPos moves past them.
                    if (isExistElement(new String(temp.name, 2, temp.name.length - 2, saveEncoding), temp.name[0]) && temp.name != null) {
                        indexArea.append(bos.size());

                        // The block is written back as "<%" + name + "%>". The index line records
                        // the span of the block and its name text.
                        bos.write(symbolData[0]);
                        bos.write(temp.name);
                        bos.write(symbolData[1]);

                        indexArea.append("/");
                        indexArea.append(bos.size());
                        indexArea.append("/");
                        indexArea.append(new String(temp.name, saveEncoding));
                        indexArea.append("\r\n");
                    }

                    // The endPos of "<%" marks is inclusive (the '>' of "%>"), hence the +1.
                    wStartPos = temp.endPos + 1;
                }

                // A BUTTON whose following mark is a named block lying strictly inside it is
                // replaced as a whole. Its own bytes are dropped and only the inner block's
                // rewrite is written.
                if (temp.index == 2) {
                    next = temp.nextMark;

                    if (next != null && next.index == 0 && next.name != null && temp.startPos < next.startPos && temp.endPos > next.endPos) {
                        wEndPos = temp.startPos;
                        bos.write(originalStream, wStartPos, wEndPos - wStartPos);
                        wStartPos = temp.endPos + 1;

                        if (temp.startPos < next.startPos && temp.endPos > next.endPos) {
                            if (isExistElement(new String(next.name, 2, next.name.length - 2, saveEncoding), next.name[0])) {

                                indexArea.append(bos.size());

                                bos.write(symbolData[0]);
                                bos.write(next.name);
                                bos.write(symbolData[1]);

                                indexArea.append("/");
                                indexArea.append(bos.size());
                                indexArea.append("/");
                                indexArea.append(new String(next.name, saveEncoding));
                                indexArea.append("\r\n");

                                // Unlinking the inner block stops the walk from processing it
                                // again. temp.nextMark is read afresh below, so the walk goes on
                                // to the mark after it.
                                next.delete();
                            }
                        }
                    }
                } else if (temp.index == 6) {
                    // A MINDEX attribute is cut out of the output together with one blank before
                    // it. For example, `<input MINDEX="3" name=x>` comes out as `<input name=x>`,
                    // because endPos points at the blank after the closing quote.
                    wEndPos = temp.startPos;
                    if (originalStream[wEndPos - 1] == BLANK)
                        wEndPos--;

                    bos.write(originalStream, wStartPos, wEndPos - wStartPos);
                    wStartPos = temp.endPos;
                }

                temp = temp.nextMark;
            }

            if (wStartPos < 0) {
                throw new Exception("模板格式错误，模板内容可能被强制修改");
            }

            // Copies everything after the last handled mark. When the list is empty this is the
            // whole page.
            bos.write(originalStream, wStartPos, originalStream.length - wStartPos); // 追加结束部分

            // 对索引标记设置份
            if (indexArea.length() > 0) {
                // A blank line ends a non-empty index.
                indexArea.append("\r\n");
            }

            // This sums the bytes the header will hold except the digits of the length itself: the
            // version line, the index and the CRLF after the length. getHeadLength adds those
            // digits.
            final int posHead = VERSION_MARK.length() + indexArea.toString().getBytes(saveEncoding).length + 2;

            // The two inserts build the header as version line, then length line, then index. The
            // length therefore equals the header's full byte count, which is the offset where the
            // body starts.
            indexArea.insert(0, getHeadLength(posHead) + "\r\n");

            indexArea.insert(0, VERSION_MARK);

            head.write(indexArea.toString().getBytes(saveEncoding));
            head.close();
            bos.close();

        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }

        // The result is the header bytes immediately followed by the body bytes.
        content = new byte[head.size() + bos.size()];

        tempLength = head.size();
        System.arraycopy(head.toByteArray(), 0, content, 0, tempLength);

        tempLength1 = bos.size();
        System.arraycopy(bos.toByteArray(), 0, content, tempLength, tempLength1);

        return content;
    }

    /**
     * Returns len plus the digit count of the result, so the number counts its own digits. For
     * len=97: 2+97=99, with 2 digits, so the result is 99. For len=98: 2+98=100 has 3 digits, and
     * the check below bumps the result to 101, which is 98+3.
     */
    private String getHeadLength(int len) {
        String head = null;

        String len1 = String.valueOf(len);
        int realLen = len1.length() + len;

        String len2 = String.valueOf(realLen);
        int realLen2 = len2.length() + len;

        // This handles the case where adding the digits pushes the total into one more digit.
        if (String.valueOf(len).length() < String.valueOf(realLen2).length()) {
            realLen++;
        }

        head = String.valueOf(realLen);
        return head;

    }

    /**
     * Only type codes 'F' and 'C' can report an existing element; any other code gives false, so
     * such blocks are dropped in getContent.
     */
    private boolean isExistElement(String name, byte type) {
        if (type == CUSTOM_FIELD) {
            boolean isExist = false;

            isExist = (theParser.getFieldByName(name) != null);

            if (!isExist) {
                // If no field has this name, it is also accepted when it matches the form-control
                // name of any file field.
                for (int x = 0; x < theParser.fileLength(); x++) {
                    if (theParser.getFileField(x).getFormCtrlName().equals(name)) {
                        isExist = true;
                        break;
                    }
                }
            }
            return isExist;
        }

        if (type == CUSTOM_COMPONENT) {
            if (theParser.getComponent(name) != null)
                return true;

            return false;
        }

        return false;
    }

    /**
     * This pass throws on marks whose end is not after their start and on opening symbols left
     * unclosed. It also removes attribute marks nested inside the preceding mark and unnamed
     * marks, then merges the boundary marks into position order.
     */
    private void doWithLinkTable() throws Exception {
        Mark temp = null;
        Mark previous = null;

        temp = startMark;
        Mark[] commonMarks = getCommonMark(); // 公共标签
        // With no scanned marks, the list holds boundary marks only, and only when there are more
        // than three of them.
        if (temp == null) {
            startMark = createLinkTable1(commonMarks);
            return;
        }

        while (temp != null) {
            // The endPos of an opening mark stays -1 until its closing symbol is seen, so an
            // unclosed mark fails here.
            if (temp.endPos <= temp.startPos) {
                throw new Exception("模板格式错误，请核对");
            }

            // A MINDEX that lies inside the previous mark's range is removed and is left in place
            // in the copied bytes.
            if (temp.type[1] == '2' && (previous = temp.previousMark) != null) {
                if (temp.startPos > previous.startPos && temp.endPos < previous.endPos) {
                    temp.delete();
                }
            }

            // A start mark with no NAME= value (or an empty block) is dropped and its bytes are
            // copied unchanged. MINDEX marks never get a name, so they are kept.
            if (temp.name == null && temp.index != 6) {
                temp.delete();
            }

            temp = temp.nextMark;
        }

        // Deletions can empty the list. In that case boundary marks are linked as when nothing was
        // scanned.
        if (startMark == null) {
            startMark = createLinkTable1(commonMarks);
        } else {
            insertMark(commonMarks, startMark);
        }

        // Any opening symbol still on the stack had no closing symbol.
        if (!markStack.isEmpty()) {
            throw new Exception("模板中内容标记不匹配，请核对");
        }

    }

    /**
     * Both inputs are in ascending startPos order. Each boundary mark is placed before the first
     * list mark that starts after it, and the search resumes from there. Once one lies beyond
     * every remaining mark, it and all later ones are appended at the tail.
     */
    private void insertMark(Mark[] commonMarks, Mark startMark) {
        Mark temp = null;
        Mark tailMark = null;
        int x = 0;

        boolean isCanInsert = false;

        if (commonMarks != null) {
            for (x = 0; x < commonMarks.length; x++) {
                if (x == 0) {
                    temp = startMark;
                } else {
                    if (isCanInsert)
                        temp = commonMarks[x - 1].nextMark;
                }

                isCanInsert = false;

                while (temp != null) {
                    // tailMark ends up as the last mark passed, which is the append point when no
                    // later mark exists.
                    if (commonMarks[x].startPos >= temp.startPos) {
                        tailMark = temp;

                        temp = temp.nextMark;
                    } else {
                        // The parameter shadows the field, so this.startMark is used to move the
                        // list head when inserting before it.
                        if (temp == this.startMark) {
                            this.startMark = commonMarks[x];
                        }

                        Mark tempPre = temp.previousMark;

                        commonMarks[x].nextMark = temp;
                        if (tempPre != null)
                            tempPre.nextMark = commonMarks[x];

                        temp.previousMark = commonMarks[x];
                        isCanInsert = true;
                        break;
                    }

                }

                if (!isCanInsert)
                    break;
            }

            // If the loop above broke at x, the marks from x on are chained after tailMark. If
            // every mark was inserted, x equals the length and nothing happens.
            for (int y = x; y < commonMarks.length; y++) {
                commonMarks[y].previousMark = tailMark;
                tailMark.nextMark = commonMarks[y];

                tailMark = commonMarks[y];
            }
        }
    }

    /**
     * Links the boundary marks in array order and returns the first one. When there are three or
     * fewer, or none, it returns null.
     */
    private Mark createLinkTable1(Mark[] commonMarks) {
        Mark sMark = null;
        Mark previousMark = null;

        if (commonMarks != null && commonMarks.length > 3) {
            for (int x = 0; x < commonMarks.length; x++) {
                if (x == 0)
                    sMark = commonMarks[x];

                commonMarks[x].previousMark = previousMark;

                if (previousMark != null) {
                    previousMark.nextMark = commonMarks[x];
                }
                previousMark = commonMarks[x];
            }
            return sMark;
        }

        return sMark;
    }

    /**
     * Tries every byte offset against all markers case-insensitively. Returns null rather than an
     * empty array when none is found.
     */
    private Mark[] getCommonMark() throws Exception {
        ArrayList<Mark> list = new ArrayList<Mark>();

        int index = -1;
        Mark tempMark;
        Mark[] commonMarks = null;
        int tempPoint = 0;
        try {
            while (tempPoint < originalStream.length) {
                index = compareMark(tempPoint, singleMark);

                if (index != -1) {
                    // Boundary marks keep index -1. Their endPos is exclusive, one past the last
                    // marker byte.
                    tempMark = new Mark(eachType[COMMON_INDEX], singleMark[index], tempPoint, tempPoint + singleMark[index].length);
                    list.add(tempMark);
                }
                tempPoint++;
            }
        } catch (Exception ex) {
            throw ex;
        }

        if (list.size() > 0) {
            commonMarks = new Mark[list.size()];
            commonMarks = list.toArray(commonMarks);
        }

        return commonMarks;
    }

    /**
     * pointer is shared with getMark, which takes it as the new mark's start position.
     */
    private void createMarkLinkTable() throws Exception {
        int index = -1;
        Mark tempMark = null;

        try {
            pointer = 0;
            while (pointer < originalStream.length) {
                index = compareByte(pointer);

                if (index != -1) {
                    tempMark = getMark(index);

                    // Closing symbols only complete their opening mark and are not linked. Only
                    // opening and attribute marks enter the list.
                    if (tempMark == null || tempMark.type[1] == '1') { // 丢弃此Mark
                    } else {
                        if (startMark == null) {
                            startMark = tempMark;
                            currentMark = tempMark;
                        } else {
                            currentMark.nextMark = tempMark;
                            tempMark.previousMark = currentMark;
                            currentMark = tempMark;
                        }
                    }
                }
                pointer++;
            }
        } catch (Exception ex) {
            // On a failure the list head is cleared before the exception is passed on.
            startMark = null;
            throw ex;
        }
    }

    /**
     * 按照原始类型，生成新标记
     * <p>
     * 计算其Name的内容
     *
     * @param index int 原始类型
     * @return Mark 新标记
     */
    private Mark getMark(int index) throws Exception {
        // Creates a mark at pointer, and its behaviour depends on the role in eachType. An opening
        // mark is pushed. A closing mark pops its opening mark and completes that one. An
        // attribute mark finds its own end at once.
        Mark mark = null;
        Mark tempMark = null;
        byte[] name = null;

        mark = new Mark(eachType[index], null, pointer, -1); // 新标记，未确定结束位置

        mark.index = index;

        // An opening mark's end and name are not known yet, so it waits on the stack for its
        // closing symbol.
        if (mark.type[1] == '0') { // 未确定结束位置，入栈
            mark.position = POSITION_BEFORE;
            markStack.push(mark);
        } else if (mark.type[1] == '1') { // 为结束符

            mark.position = POSITION_END;
            // A closing symbol with nothing open, or one whose group differs from the most
            // recently opened mark, is a nesting error.
            if (markStack.size() <= 0) {
                throw new Exception("模板匹配错误!");
            }

            tempMark = markStack.pop();
            if (tempMark == null || tempMark.position != POSITION_BEFORE)
                throw new Exception("模板匹配错误!");

            if (tempMark.type[0] != mark.type[0])
                throw new Exception("模板匹配错误!");

            // 计算开始标记的结束位置和名称属性
            tempMark.endPos = (mark.startPos + eachArrLen[index] - 1);

            // The opening mark's endPos is now the last byte of the closing symbol; for "<%ab%>"
            // at 10 it is 15. Its name is taken from the bytes between the end of the opening
            // symbol and the start of the closing one.
            name = geAttrValue(tempMark.index, tempMark.startPos + eachArrLen[tempMark.index], mark.startPos, BT_NAME, originalStream);

            tempMark.name = name;
        } else if (mark.type[1] == '2') {
            // For a quoted value, the end is the closing quote. Type '4' moves one past it so the
            // quote is included. An unquoted value ends at the first blank or '>', which is
            // excluded. With no terminator the end is the stream length.
            int pos = mark.startPos + eachArrLen[index];
            int tempEndPos = 0;
            if (originalStream[pos] == DOUBLE_QUOTE) {
                pos++;
                for (tempEndPos = pos; tempEndPos < originalStream.length; tempEndPos++) {
                    if (originalStream[tempEndPos] == DOUBLE_QUOTE) {
                        if (mark.type[0] == '4') {
                            tempEndPos++;
                        }
                        break;
                    }
                }
            } else {
                for (tempEndPos = pos; tempEndPos < originalStream.length; tempEndPos++) {
                    if (originalStream[tempEndPos] == BLANK || originalStream[tempEndPos] == LG_MARK) {
                        break;
                    }
                }

            }

            mark.endPos = tempEndPos;
        }

        return mark;
    }

    /**
     * 获得属性的二进制值
     *
     * @param index       int 类型
     * @param intStartPos int mark开始位置
     * @param intEndPos   int mark结束位置(不包括结束mark)
     * @param desc        byte[] 需要获得值的属性的二进制值(举例：NAME=)
     * @param target      byte[] 制定查找区间
     * @return byte[] 属性值
     */
    private byte[] geAttrValue(int index, int intStartPos, int intEndPos, byte[] desc, byte[] target) {
        // Returns null for an empty range. For "<%" marks it returns the whole range; for other
        // marks it returns the value of desc or null if absent.
        byte[] btName = null;
        boolean isMatch = false;
        int i = 0;
        int j = 0;
        int tempLength = desc.length;
        int intEndValuePos = 0;

        if (intEndPos <= intStartPos) {
            return null;
        }
        if (index == 0)
        // 名字
        {
            btName = new byte[intEndPos - intStartPos];
            System.arraycopy(target, intStartPos, btName, 0, intEndPos - intStartPos);
            return btName;
        } else {
            i = intStartPos;

            j = 0;
            // The search stops a little before intEndPos, so "NAME=" must begin at least
            // desc.length+1 bytes before the closing symbol.
            while (i < intEndPos - tempLength - 1) {
                // A byte matches when it has every bit of the pattern byte. This lets lowercase
                // letters match, so "name=" is found as well as "NAME=".
                if ((target[i] & desc[0]) == desc[0]) {
                    isMatch = true;

                    for (int x = 1; x < desc.length; x++) {
                        if ((target[i + x] & desc[x]) != desc[x]) {
                            isMatch = false;
                            break;
                        }
                    }

                    if (isMatch)
                        break;

                }

                i++;
                j++;
            }

            if (isMatch) {
                i = i + desc.length;

                // A quoted value runs up to the next quote (34 is '"'). An unquoted one ends at a
                // blank or '>'. Either scan may run past intEndPos up to the end of the stream.
                if (target[i] == DOUBLE_QUOTE) {
                    i++;
                    for (intEndValuePos = i; intEndValuePos < target.length; intEndValuePos++)
                        if (target[intEndValuePos] == 34)
                            break;

                } else {
                    for (intEndValuePos = i; intEndValuePos < target.length; intEndValuePos++)
                        if (target[intEndValuePos] == BLANK || target[intEndValuePos] == LG_MARK)
                            break;
                }

                // The value excludes its quotes. For NAME="Cok" this gives the three bytes Cok.
                btName = new byte[intEndValuePos - i];
                System.arraycopy(target, i, btName, 0, intEndValuePos - i);
            }

            return btName;
        }

    }

    /**
     * 查询当前位置符合哪一种控件语法块开始符、结束符、标签
     *
     * @param startPos int
     * @return int
     */
    private int compareByte(int startPos) {
        // Returns the index in symbolData of the first symbol that starts at startPos, or -1.
        // ASCII lowercase letters in the stream are uppercased before comparing, so "<button"
        // matches "<BUTTON".
        int index = -1;

        boolean isMatch = false;

        int j = 0;

        int tempByte = -1;

        for (int i = 0; i < symbolData.length; i++) {
            isMatch = true;

            for (j = 0; j < eachArrLen[i]; j++) {
                if (startPos + j >= totalLength) {
                    isMatch = false;
                    break;
                }

                tempByte = originalStream[startPos + j];

                // Only bytes 97 to 122 are changed. Negative bytes from multibyte characters pass
                // through unchanged.
                if (tempByte >= 97 && tempByte <= 122) // 将小写转为大写
                    tempByte = tempByte - 32;

                if (tempByte != symbolData[i][j]) {
                    isMatch = false;
                    break;
                }
            }

            if (isMatch) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * True only for two non-null arrays of equal length with equal bytes.
     */
    private boolean compareTwoBytes(byte[] desc, byte[] target) {
        boolean isMatch = true;
        if (desc != null && target != null && desc.length == target.length) {
            for (int i = 0; i < desc.length; i++) {
                if (desc[i] != target[i]) {
                    isMatch = false;
                    break;
                }
            }

            return isMatch;
        }
        return false;
    }

    /**
     * 查询当前位置符合匹配字符串
     *
     * @param startPos int
     * @return int
     */
    private int compareMark(int startPos, byte[][] patterns) {
        // Same matching rules as compareByte, but against any given list of uppercase patterns;
        // the first one that matches wins.
        int index = -1;

        boolean isMatch = false;

        int j = 0;

        int tempByte = -1;

        for (int i = 0; i < patterns.length; i++) {
            isMatch = true;

            for (j = 0; j < patterns[i].length; j++) {
                if (startPos + j >= totalLength) {
                    isMatch = false;
                    break;
                }

                tempByte = originalStream[startPos + j];

                if (tempByte >= 97 && tempByte <= 122)
                    tempByte = tempByte - 32;

                if (tempByte != patterns[i][j]) {
                    isMatch = false;
                    break;
                }
            }

            if (isMatch) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Title:扫描类中使用的标签<BR>
     * Description: 位置，内容，类型
     */
    class Mark {
        /**
         * Index into symbolData and eachType. It stays -1 for boundary marks, which getContent
         * recognises by type instead.
         */
        int index = -1; // 从eachType数组中得到的原始Mark索引值

        char[] type = null; // mark的类型标识

        /**
         * POSITION_BEFORE for an opening mark still awaiting its closing symbol, POSITION_END for
         * a closing mark.
         */
        int position = 0; // 位置

        byte[] name = null; // 名称

        int startPos = 0; // 在原始组合中的起始值

        /**
         * It is -1 until a closing symbol is matched. It is inclusive for closing-symbol marks and
         * exclusive for MINDEX and boundary marks.
         */
        int endPos = 0; // Mark的结束位置

        Mark previousMark = null; // 上一个Mark

        Mark nextMark = null; // 下一个Mark

        Mark(char[] type, byte[] name, int startPos, int endPos) {
            this.type = type;
            this.name = name;
            this.startPos = startPos;
            this.endPos = endPos;
        }

        /**
         * The mark's own links are left intact, so a walk that is currently on this mark can still
         * follow nextMark. The outer list head moves on when the head is deleted.
         */
        void delete() { // 设置当前mark无效、删除自己
            final Mark prev = previousMark;
            final Mark next = nextMark;
            if (prev != null)
                prev.nextMark = next;

            if (next != null)
                next.previousMark = prev;

            if (startMark == this)
                startMark = next;
        }
    }

    public static void main(String[] args) throws Exception {
        Mark temp = null;
        int i = 0;
        byte[] name = null;

        NormalScanner scanner = new NormalScanner(null);

        System.out.println(new String(scanner.getContent()));
    }

}
