/*
 * Provides template helper functions: GUID strings, reflective object creation, URL encoding,
 * checks against the template context, permission checks, selector URL lookup, and database-backed
 * serial numbers. Each serial generator reads one Sequence_sys row by Id, computes the next value
 * in Java, and writes the value back together with a description. That description collects the
 * IDs of the templates that used the row. The optional TemplateContext supplies that template ID
 * and, together with the type set through setType, the prefix of the console messages. When a
 * caller passes no connection, a serial generator borrows one from ConnectionManager and closes it
 * before returning.
 */
package net.sylaria.common;

import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;

import net.gartania.engine.node.context.TemplateContext;
import net.sylaria.util.Configuration;
import net.sylaria.util.GUID;
import net.sylaria.util.GlobalParameter;
import net.sylaria.util.StringTools;

/**
 * 功能：系统公用函数
 */
public class EngineTools {

    public static int CALL_FOR_VIEW = 1; //工具类被访问表单页面时

    public static int CALL_FOR_POST = 2; //工具类被后台校验时

    /**
     * getPrefixMsg gives an empty prefix for this value and for any value other than CALL_FOR_VIEW
     * or CALL_FOR_POST.
     */
    public static int CALL_FOR_OTHER = 9;

    /**
     * Read once from Configuration when the class loads; urlEncoding uses this charset only for
     * characters above 0xFF.
     */
    private static String saveEncoding = Configuration.getInstance()
        .getSaveEncoding();

    /**
     * Stays null with the no-arg constructor. Then serial rows get no template ID, messages get no
     * prefix, and isNull, isNotNull and isPermit fall into their catch blocks.
     */
    private TemplateContext context = null;

    /**
     * Remains -1 until setType is called, and only getPrefixMsg reads it, so it affects nothing
     * but log text.
     */
    private int type = -1;

    /**
     * Leaves context null, so template-dependent helpers fall back as described on the context
     * field.
     */
    public EngineTools(){

    }

    public void setType(int type) {
        this.type = type;
    }

    public EngineTools(TemplateContext context){
        this.context = context;
    }

    /**
     * 生成全球唯一标识
     * @return
     */
    public String guid() {
        // Returns a new identifier string on each call and touches no shared state.
        return new GUID().toString();
    }

    /**
     * 工厂方法，根据参数名产生相应对象
     * @param className 全限定类名
     * @return
     */
    public Object newObject(String className) {
        Object o = null;
        try {
            // Class.forName plus newInstance needs a public no-arg constructor; any failure, such
            // as an unknown class, is printed and null is returned.
            o = Class.forName(className).newInstance();
            // A created EngineTools, or subclass, inherits this instance's context so its serial
            // and permission helpers see the same template; type is not carried over.
            if (o instanceof EngineTools) {
                ( (EngineTools) o).context = this.context;
            }
        }
        catch (Exception ex) {
             ex.printStackTrace();
        }
        return o;
    }

    /**
     * Both lock fields hold the same interned literal "1", so all four serial generators
     * synchronize on one monitor and never run concurrently with each other.
     */
    private static String dateSerialLock = "1";
    private static String increaseSerialLock = "1";

    /**
     * A null connection makes the full overload open and close its own connection.
     */
    public String dateSerial(int number, int len) {
        return dateSerial(null, number, len);
    }

    public String getIncreaseSerial(int number) {
        // A len of 0 turns off zero padding and the length-based reset.
        return getIncreaseSerial(null, number, 0);
    }

    public String getIncreaseSerial(Connection conn, int number) {
        return getIncreaseSerial(conn, number, 0);
    }

    public String getIncreaseSerial(int number, int len) {
        return getIncreaseSerial(null, number, len);
    }

    /**
     * 根据定义的序列号累计,产生新的序列号
     * @param conn 数据库连接
     * @param number 序列号
     * @param len 长度
     * @return
     */
    public String getIncreaseSerial(Connection conn, int number, int len) {
        // The lock covers the whole select-compute-update sequence, so two callers in this class
        // cannot read the same stored value and hand out the same serial.
        synchronized (increaseSerialLock) {
            String serialNumber = null;
            int currentNumber = 0;
            int numLen = 1;
            Connection _conn = conn;
            try {
                // The method opens a connection only when none was passed, and the finally block
                // closes only that one; a caller-supplied connection stays open and belongs to the
                // caller.
                if (conn == null) {
                    _conn = ConnectionManager.getInstance().getConnection();
                }
                Statement smt = _conn.createStatement();
                ResultSet rs = smt.executeQuery(
                    "Select SerialNumber as num,Description from Sequence_sys where Id=" +
                    number);
                // With no row for this Id, nothing is written, an error line is printed and null
                // is returned.
                if (rs.next()) {
                    //来源自表单设置的描述
                    String desc = rs.getString("Description");
                    // Without a context no template ID is appended and the stored description is
                    // only normalised by setDescription.
                    String tid = this.context != null ?
                        this.context.getTemplatePara().getTemplate().
                        getTemp_Id() + "" : null;
                    desc = setDescription(desc, tid);
                    serialNumber = rs.getString("num");
                    // A stored value whose length differs from the requested len restarts the
                    // counter. For example, len 4 with stored "12" resets to "0", so the result is
                    // "0001". With len 0 no reset happens.
                    if (!StringTools.isBlankStr(serialNumber) && len > 0 &&
                        serialNumber.length() != len) {
                        //重置
                        serialNumber = "0";
                        System.out.println(getPrefixMsg() + "序列号生成警告:" +
                            "存在的序列号[ID:" + number + "]被重置为1,引用过模板ID[" +
                            desc + "]");
                    }
                    if (StringTools.isBlankStr(serialNumber)) {
                        serialNumber = "0";
                    }
                    // A non-numeric stored value makes parseInt throw. The catch block then prints
                    // it, and the raw stored string held in serialNumber is returned without any
                    // update.
                    currentNumber = Integer.parseInt(serialNumber) + 1;
                    if (len > 0) {
                        // Left-pads to len digits: len 6 and currentNumber 42 give 6 - 2 = 4
                        // zeros, so "000042".
                        numLen = (currentNumber + "").length();
                        serialNumber = StringTools.repeatString("0", len -
                            numLen) + currentNumber;
                    }
                    else {
                        serialNumber = currentNumber + "";
                    }
                    // Writes the new value and the merged description back to the same row that
                    // was read, completing the read-modify-write that the lock protects.
                    _conn.createStatement().execute(
                        "Update Sequence_sys set SerialNumber='" + serialNumber +
                        "',Description='" + desc + "' where Id=" + number);
                }
                else {
                    System.out.println(getPrefixMsg() + "序列号生成错误:" +
                        "定义的序列号[ID:" + number + "]不存在");
                }

            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                if (conn == null) {
                    ConnectionManager.close(_conn);
                }
            }
            return serialNumber;
        }
    }

    /**
     * 当前日期序列号,产生形式为:yyyymmdd000001.
     * @param conn
     * @param number
     * @param len
     * @return
     */
    public String dateSerial(Connection conn, int number, int len) {
        // Shares dateSerialLock with monthSerial and yearSerial, and through the interned literal
        // also with getIncreaseSerial.
        synchronized (dateSerialLock) {
            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so 1 is added to get 1 to 12.
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DAY_OF_MONTH);
            Connection _conn = conn;
            // Month and day are padded to two digits, so a four-digit year yields an 8-character
            // yyyyMMdd prefix, which the length check and substring(8) below depend on.
            String strData = year +
                (month < 10 ? "0" + month : month + "") +
                (day < 10 ? "0" + day : day + "");
            String serialNumber = null;
            int currentNumber = 0;
            try {
                if (conn == null) {
                    _conn = ConnectionManager.getInstance().getConnection();
                }
                Statement smt = _conn.createStatement();
                ResultSet rs = smt.executeQuery(
                    "Select SerialNumber as num,Description from Sequence_sys where Id=" +
                    number);
                if (rs.next()) {
                    String existingNumber = rs.getString("num");
                    //来源自表单设置的描述
                    String desc = rs.getString("Description");
                    String tid = this.context != null ?
                        this.context.getTemplatePara().getTemplate().
                        getTemp_Id() + "" : null;
                    desc = setDescription(desc, tid);
                    // The counter continues only if the stored value starts with today's prefix
                    // and has exactly 8 + len characters. With len 4 and stored prefix+"0007", the
                    // result is prefix+"0008".
                    if (!StringTools.isBlankStr(existingNumber) &&
                        existingNumber.startsWith(strData) &&
                        existingNumber.length() == 8 + len) {
                        serialNumber = rs.getString("num");
                        // substring(8) drops the date prefix, so only the counter part is parsed
                        // and incremented.
                        currentNumber = Integer.parseInt(serialNumber.substring(
                            8)) + 1;
                        serialNumber = strData +
                            StringTools.repeatString("0",
                                                     len - (currentNumber + "").length()) +
                            currentNumber;
                    }
                    else {
                        // A warning is printed only for a length mismatch. A stored value from an
                        // earlier day with the right length restarts at 1 silently, which is the
                        // normal daily rollover.
                        if (!StringTools.isBlankStr(existingNumber) &&
                            existingNumber.length() != 8 + len) {
                            System.out.println(getPrefixMsg() +
                                "序列号生成警告:" + "存在的序列号[ID:" + number + "]被重置,引用过的模板ID[" +
                                desc + "]");
                        }
                        // Restart value: len - 1 zeros and then "1", so len 4 gives prefix+"0001".
                        serialNumber = strData +
                            StringTools.repeatString("0", len - 1) + "1";
                    }
                    _conn.createStatement().execute(
                        "Update Sequence_sys set SerialNumber='" + serialNumber +
                        "',Description='" + desc + "' where Id=" + number);
                }
                else {
                    System.out.println(getPrefixMsg() + "序列号生成错误:" +
                        "定义的序列号[ID:" + number + "]不存在");
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                if (conn == null) {
                    ConnectionManager.close(_conn);
                }
            }
            return serialNumber;
        }
    }

    /**
     * 将模板ID追加到以逗号分隔的描述中(已存在时不重复追加)
     * @param desc
     * @param tid
     * @return
     */
    private static String setDescription(String desc, String tid) {
        // Without a template ID, a null description becomes "" so the later Update does not store
        // the text "null" produced by string concatenation.
        if (tid == null) {
            return desc == null ? "" : desc;
        }
        if (desc == null || desc.equals("")) {
            return tid;
        }
        // Both strings are wrapped in commas so only whole entries match. desc "3,15" with tid "5"
        // checks ",3,15," for ",5," and returns "3,15,5". tid "15" is found, and desc comes back
        // unchanged.
        if (new StringBuffer(",").append(desc).append(",").toString().indexOf(
            new StringBuffer(",").append(tid).append(",").toString()) == -1) {
            return desc + "," + tid;
        }
        else {
            return desc;
        }
    }

    /**
     * Builds the prefix that names the template and the phase, view or post, for the serial
     * warnings and errors.
     */
    private String getPrefixMsg() {
        if (this.context == null) {
            return "";
        }
        if (this.type == CALL_FOR_VIEW) {
            return "模板[ID:" + this.context.getTemplatePara().getTemplate().getTemp_Id() +
                "]显示时";
        }
        else if (this.type == CALL_FOR_POST) {
            return "模板[ID:" + this.context.getTemplatePara().getTemplate().getTemp_Id() +
                "]数据提交时";
        }
        else {
            return "";
        }
    }

    /**
     * 根据定义的当前月份序列号,产生新的序列号,形式为:yyyymm000001.
     * @param number 序列号的编号
     * @param len 序列号长度
     * @return
     */
    public String monthSerial(int number, int len) {
        return monthSerial(null, number, len);
    }

    /**
     * 根据定义的当前月份序列号,产生新的序列号,形式为:yyyymm000001.
     * @param conn 数据库连接
     * @param number 序列号的编号
     * @param len 序列号长度
     * @return
     */
    public String monthSerial(Connection conn, int number, int len) {
        // Same logic as dateSerial, but the prefix is the six-character yyyyMM, so the counter
        // restarts each month and substring(6) holds the counter part.
        synchronized (dateSerialLock) {
            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH) + 1;
            Connection _conn = conn;
            // A single-digit month gets a leading zero so the prefix length stays fixed at six for
            // a four-digit year.
            String strData = year +
                (month < 10 ? "0" + month : month + "");
            String serialNumber = null;
            int currentNumber = 0;
            try {
                if (conn == null) {
                    _conn = ConnectionManager.getInstance().getConnection();
                }
                Statement smt = _conn.createStatement();
                ResultSet rs = smt.executeQuery(
                    "Select SerialNumber as num,Description from Sequence_sys where Id=" +
                    number);
                if (rs.next()) {
                    String existingNumber = rs.getString("num");
                    //来源自表单设置的描述
                    String desc = rs.getString("Description");
                    String tid = this.context != null ?
                        this.context.getTemplatePara().getTemplate().
                        getTemp_Id() + "" : null;
                    desc = setDescription(desc, tid);
                    if (!StringTools.isBlankStr(existingNumber) &&
                        existingNumber.startsWith(strData) &&
                        existingNumber.length() == 6 + len) {
                        serialNumber = rs.getString("num");
                        currentNumber = Integer.parseInt(serialNumber.substring(
                            6)) + 1;
                        serialNumber = strData +
                            StringTools.repeatString("0",
                                                     len - (currentNumber + "").length()) +
                            currentNumber;
                    }
                    else {
                        // As in dateSerial, only a length mismatch is logged; a stored value from
                        // an earlier month with the right length restarts at 1 without a message.
                        if (!StringTools.isBlankStr(existingNumber) &&
                            existingNumber.length() != 6 + len) {
                            System.out.println(getPrefixMsg() +
                                "序列号生成警告:" + "存在的序列号[ID:" + number + "]被重置,引用过模板ID[" +
                                desc + "]");
                        }
                        serialNumber = strData +
                            StringTools.repeatString("0", len - 1) + "1";
                    }
                    _conn.createStatement().execute(
                        "Update Sequence_sys set SerialNumber='" + serialNumber +
                        "',Description='" + desc + "' where Id=" + number);
                }
                else {
                    System.out.println(getPrefixMsg() + "序列号错误:" + "定义序列号[" +
                        number + "]不存在");
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                if (conn == null) {
                    ConnectionManager.close(_conn);
                }
            }
            return serialNumber;
        }
    }

    /**
     * 根据定义的当前年份序列号,产生新的序列号,形式为:yyyy000001.
     * @param number 序列号的编号
     * @param len 序列号长度
     * @return
     */
    public String yearSerial(int number, int len) {
        return yearSerial(null, number, len);
    }

    /**
     * 根据定义的当前年份序列号,产生新的序列号,形式为:yyyy000001.
     * @param conn 数据库连接
     * @param number 序列号的编号
     * @param len 序列号长度
     * @return
     */
    public String yearSerial(Connection conn, int number, int len) {
        // Same logic with only the year as prefix; substring(4) and the 4 + len length check
        // assume a four-digit year.
        synchronized (dateSerialLock) {
            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            Connection _conn = conn;
            String strData = year + "";
            String serialNumber = null;
            int currentNumber = 0;
            try {
                if (conn == null) {
                    _conn = ConnectionManager.getInstance().getConnection();
                }
                Statement smt = _conn.createStatement();
                ResultSet rs = smt.executeQuery(
                    "Select SerialNumber as num,Description from Sequence_sys where Id=" +
                    number);
                if (rs.next()) {
                    String existingNumber = rs.getString("num");
                    //来源自表单设置的描述
                    String desc = rs.getString("Description");
                    String tid = this.context != null ?
                        this.context.getTemplatePara().getTemplate().
                        getTemp_Id() + "" : null;
                    desc = setDescription(desc, tid);
                    // The counter continues within the same year only while the stored length
                    // equals 4 + len; otherwise the value restarts at the year plus len - 1 zeros
                    // and "1".
                    if (!StringTools.isBlankStr(existingNumber) &&
                        existingNumber.startsWith(strData) &&
                        existingNumber.length() == 4 + len) {
                        serialNumber = rs.getString("num");
                        currentNumber = Integer.parseInt(serialNumber.substring(
                            4)) + 1;
                        serialNumber = strData +
                            StringTools.repeatString("0",
                                                     len - (currentNumber + "").length()) +
                            currentNumber;
                    }
                    else {
                        if (!StringTools.isBlankStr(existingNumber) &&
                            existingNumber.length() != 4 + len) {
                            System.out.println(getPrefixMsg() + "序列号生成警告:" +
                                "存在的序列号[ID:" + number + "]被重置,引用过模板ID[" + desc + "]");
                        }
                        serialNumber = strData +
                            StringTools.repeatString("0", len - 1) + "1";
                    }
                    _conn.createStatement().execute(
                        "Update Sequence_sys set SerialNumber='" + serialNumber +
                        "',Description='" + desc + "' where Id=" + number);
                }
                else {
                    System.out.println(getPrefixMsg() + "序列号错误:" + "定义序列号[" +
                        number + "]不存在");
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                if (conn == null) {
                    ConnectionManager.close(_conn);
                }
            }
            return serialNumber;
        }
    }

    /**
     * 对字符串进行URL编码，大于0xFF的字符按保存编码进行编码
     * @param text  要编码的字符串
     * @return 进行编码规则处理后的字符串
     */
    public String urlEncoding(String text) throws Exception {
        StringBuffer sb = new StringBuffer();
        char c = ' ';
        // A null text throws a NullPointerException, which is passed on to the caller.
        for (int i = 0; i < text.length(); i++) {
            c = text.charAt(i);
            // Characters above 0xFF are encoded one char at a time in saveEncoding; characters up
            // to 0xFF pass through unchanged except the five cases below.
            if (c > 255) {
                sb.append(URLEncoder.encode(text.substring(i, i + 1),
                    saveEncoding));
            }
            else {
                switch (c) {
                    // A space becomes "%20" rather than "+". For example "a b+c" becomes
                    // "a%20b%2Bc", while '&', '?' and '/' are left as they are.
                    case ' ':
                        sb.append("%20");
                        break;
                    case '+':
                        sb.append("%2B");
                        break;
                    case '%':
                        sb.append("%25");
                        break;
                    case '#':
                        sb.append("%23");
                        break;
                    case '=':
                        sb.append("%3D");
                        break;
                    default:
                        sb.append(c);
                        break;
                }
            }
        }
        return sb.toString();
    }

    public boolean isNull(String name) {
        try {
            // With a null context or a failing lookup, both isNull and isNotNull return false, so
            // they are not always opposites.
            if (this.context.get(name) == null) {
                return true;
            }
            else {
                return false;
            }
        }
        catch (Exception e) {
            return false;
        }
    }

    public boolean isNotNull(String name) {
        try {
            if (this.context.get(name) != null) {
                return true;
            }
            else {
                return false;
            }
        }
        catch (Exception e) {
            return false;
        }
    }

    public int isPermit(String expression) {
        try {
            // The permission checker is taken from the context under "per_smartform_permit". A
            // missing entry, a wrong type or a null context ends in the catch block and returns 0.
            PermissionValid permit = (PermissionValid) this.context.
                get("per_smartform_permit");
            if (this.context != null) {
                permit.setTemplatePara(this.context.getTemplatePara());
            }
            // Returns 1 or 0 instead of a boolean, which lets template expressions compare the
            // result as a number.
            return permit.isValidAccess(expression) ? 1 : 0;
        }
        catch (Exception e) {
            return 0;
        }
    }

    public String getSelectorUrl(String name) throws Exception {
        // The global parameter must have the form "type,value". "0,abc" returns "abc";
        // "1,some.ClassName" creates that class as an I_UrlSelector and asks it for the URL; any
        // other type returns null.
        String para = GlobalParameter.getInstance().getParameter(name);
        if (para == null) {
            return null;
        }
        // A parameter without a comma gives pos -1, so substring(0, -1) throws and the exception
        // reaches the caller.
        int pos = para.indexOf(",");
        String type = para.substring(0, pos);
        String url = para.substring(pos + 1);
        if ("0".equals(type)) {
            return url;
        }
        if ("1".equals(type)) {
            I_UrlSelector selector =
                (I_UrlSelector) Class.forName(url).newInstance();
            // The selector receives this instance's context, which may be null, and builds the URL
            // from it.
            return selector.getUrlSelector(this.context);
        }
        return null;
    }
}
