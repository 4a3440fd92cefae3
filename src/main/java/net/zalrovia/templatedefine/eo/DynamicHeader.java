/*
 * Gathers, once in the constructor, the pieces a template header needs while editing: assist-input
 * XML, the input validation script, the bottom script, verify script includes and user-defined
 * verify functions. The constructor takes a connection from ConnectionManager, hands it to the
 * TemplateDefineManager instance, fills the fields and closes the connection in finally. The
 * package-private getters then return the stored strings. On any exception the trace is printed
 * and only the assist-input data is cleared, so the other fields keep what was built before the
 * failure.
 */
package net.zalrovia.templatedefine.eo;

import java.sql.Connection;
import java.util.HashSet;
import java.util.Iterator;

import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.eo.FieldVerify;
import net.zalrovia.templatedefine.manager.TemplateDefineManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.Configuration;

/**
 * 在编辑前端的样板头信息时，取得相关的信息，包括相应的js脚本，输入的验证等内容等
 *
 */
public class DynamicHeader
{
    private String theAssisInputData = "";

    private String theInputValid = "";//录入时的验证内容
    private TemplateDefineManager tdm = null;
    private StringBuffer includeScript = new StringBuffer();
    private StringBuffer userDefineFunction = new StringBuffer();

//以下是在展现html时附加的脚本信息（客户化脚本）
    private String theBottomScript = "";//在底部附加的脚本

    public DynamicHeader(int temp_Id, String wid, A_TemplateParser theParser)
    {
        Connection conn = null;
        HashSet verifyId = null;
        String _language = Configuration.getInstance().getLanguage();
        try
        {
            conn = ConnectionManager.getInstance().getConnection();
            tdm = TemplateDefineManager.getInstance();
            tdm.setConnection(conn);
            theAssisInputData = tdm.makeAssisInputXml(temp_Id,wid,theParser.getCompileVaraibales());//辅助数据录入的xml

            // Element 0 of the returned pair is the entry-time validation script and element 1 is
            // the bottom script.
            String[] temp = tdm.makeValidInputScript(theParser);
            theInputValid = temp[0];//录入时验证脚本
            theBottomScript = temp[1];
            if(theParser != null && theParser.cm != null)
            {
                String script = theParser.cm.getValidJavaScript();
                if(script != null && !script.equals(""))
                {
                    // The CRLF separator is added only when earlier validation text exists, so a
                    // lone custom script gets no leading line break. The trailing CRLF keeps any
                    // later text on its own line.
                    if(theInputValid != null && !theInputValid.equals("") && !script.startsWith("\r\n"))
                        script = "\r\n" + script;
                    if(!script.endsWith("\r\n"))
                        script += "\r\n";
                    theInputValid += script;
                }
            }
            verifyId = tdm.getUserVerify();
            if(verifyId.size() > 0)
            {
                Iterator its = verifyId.iterator();
                while(its.hasNext())
                {
                    int id = ((Integer)its.next()).intValue();
                    FieldVerify fv = ObjectCache.getInstance().getFieldVerify(id);
                    // Verify id 2 adds one include of the shared verify script, with the
                    // configured language appended directly to the file name. Non-system rules of
                    // type 1 contribute their own function text instead.
                    if(fv.getId() == 2)
                        includeScript.append("<script language=\"javascript\" src=\"sinc/verifyscript" + _language + ".js\"></script>\r\n");
                    else if(!fv.isSystemRule() && fv.getRuleType() == 1)
                    {
                        userDefineFunction.append(fv.getFunctionScrpt());
                        userDefineFunction.append("\r\n");
                    }
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            theAssisInputData = "";
        }
        finally
        {
            ConnectionManager.close(conn);
        }
    }

    String getUserIncludeScript()
    {
        return this.includeScript.toString();
    }

    String getUserDefineFunction()
    {
        return this.userDefineFunction.toString();
    }

    String getInputValidScript()
    {
        return this.theInputValid;
    }

    String getBottomScript()
    {
        return this.theBottomScript;
    }

    String getAssisInputData()
    {
        return this.theAssisInputData;
    }

}
