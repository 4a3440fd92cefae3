/*
 * Produces client-side JavaScript that checks one form control: an optional blank check plus, for
 * each verify rule, either a call to a named check function or a regular-expression test. Every
 * failing check focuses the control and returns false, with an alert whenever the rule or type
 * supplies one. Rules come from the verify string split on |, and each rule's number is looked up
 * as a FieldVerify in ObjectCache. The output is a fragment for a caller to place inside its own
 * validation function, as CompileMediator does inside its per-row loop.
 */
package net.gartania.engine.compile;

import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.eo.FieldVerify;
import net.sylaria.util.StringTools;

/**
 * <p>扩展单元查询不定长编辑控件所有字段的合法性验证JavaScript脚本的生成类.
 * 主要包括：产生组控件对象； 是否强制录入数据验证;预设置的验证函数产生scripts;</p>
 */
public class FieldItemValid {
    
    /**
     * <code>formCtrlName</code>表单控件名
     */
    private String formCtrlName = null;
    /**
     * <code>cnName</code>字段显示名
     */
    private String cnName = null;
    /**
     * <code>isMustInput</code>是否强制录入
     */
    private boolean isMustInput = false;
    /**
     * <code>fieldType</code>字段类型
     */
    private int fieldType = -1;
    /**
     * <code>fieldLength</code>字段所含长度
     */
    private int fieldLength = -1;
    /**
     * <code>verify</code>验证规则
     */
    private String verify = null;
    
    /**
     * create a new <code>FieldItemValid()</code> instance
     */
    public FieldItemValid(
                        String formCtrlName, 
                        String cnName ) 
    {
        this.formCtrlName = formCtrlName;
        this.cnName = cnName;
    }
    
    /**
     * get the form control name.
     * 不定长数据单元集合获取表单控件名(如果创建为控件集合数据，该方法返回值就代表整个集合名属性)
     */
    public String getFormCtrlName() {
        return formCtrlName;
    }
    
    /**
     * set the data form collection is must input.
     * @param isMustInput 字段是否强制录入
     */
    public void setMustInput(boolean isMustInput) {
        this.isMustInput = isMustInput;
    }
    
    /**
     * set the field type
     * @param fieldType 字段类型
     */
    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }
    
    /**
     * set the field length
     * @param fieldLength 字段输入的最大长度
     */
    public void setFieldLength(int fieldLength) {
        this.fieldLength = fieldLength;
    }
    
    /**
     * set the verify rules.
     * @param verify 字段的验证规则，多个规则以|分隔
     */
    public void setVerify(String verify) {
        this.verify = verify;
    }
    
    /**
     * get following <code>javascript</code> and fields about 
     * 不定长控件的扩展生成所有字段中验证是否合法的javascript脚本
     * @return 不定长控件的字段验证脚本
     */
    public String getValidJavaScript(){
        // The blank check is emitted before the verify rules, so an empty mandatory field fails
        // first; formCtrlName fills both control arguments of isNotBlank.
        StringBuffer elementScript = new StringBuffer();
        if(isMustInput)
        {
            elementScript.append("if(!isNotBlank(\"").append(cnName).append("\",")
                .append(formCtrlName + ",").append(formCtrlName).append(")){");
            elementScript.append("try{").append(formCtrlName).append(".focus();}catch(e){}");
            elementScript.append("return false;}");     
        }
        if(verify != null && !verify.equals(""))
        {
            createVerifyScripts( elementScript );
        }
        return elementScript.toString();
    }
    
    /**
     * create the verify script
     */
    private void createVerifyScripts( StringBuffer script )
    {
        // Splits on a literal |, so "r3(n/v)|r5()" yields two rules handled in order.
        String[] _verify = verify.split("\\|");
        for( int i=0; i<_verify.length; i++ )
            createVerifyScript0( script, _verify[i] );
    }
    
    /**
     * create the verify script
     * @param verify 单条验证规则：首字符后为规则编号，括号内为以/分隔的参数
     */
    private void createVerifyScript0( StringBuffer script, String verify )
    {
        // A rule needs a "(" at position 2 or later, and the characters from position 1 up to the
        // "(" form the rule id, so "r12(n/v)" gives id 12. A non-integer id stays -1, and a rule
        // with no cached FieldVerify emits nothing.
        int pos = verify.indexOf("(");
        
        int id = -1;
        if( pos < 2  ){
        	
        	return ;
        }
        if( StringTools.isInteger( verify.substring(1, pos) ) )
        	id = Integer.parseInt( verify.substring(1, pos) );
        FieldVerify fv = ObjectCache.getInstance().getFieldVerify( id );
        if( fv == null  ){
           return ;}
        if( fv.getRuleType() == 1)
        {
            String[] para = null;
            String fn = null;
            //set function name 
            fn = fv.getFunctionName();
            //array parameters
            
            para = verify.substring( pos+1, verify.length()-1 ).split("/");
          
            // Blank parameters become null. A leading n becomes the quoted display name, v the
            // control's value and o the control itself, each keeping the rest of the parameter,
            // while $ quotes the rest as a literal. With control t0[i], "v.length" becomes
            // t0[i].value.length and "$5" becomes "5" in quotes.
            for( int i=0; i<para.length; i++ )
            {
                if( StringTools.isBlankStr(para[i]) )
                    para[i] = "null";
                else
                {
                    //deal with parameter
                    char c = para[i].charAt(0);
                    switch( c )
                    {
                        case 'n' :
                            para[i] = new StringBuffer("\"").append(cnName).append("\"").append( para[i].substring(1) ).toString();
                            break;
                        case 'v' :
                            para[i] = new StringBuffer().append(formCtrlName).append(".value").append( para[i].substring(1) ).toString();
                            break;
                        case 'o' :
                            para[i] = new StringBuffer().append(formCtrlName).append( para[i].substring(1) ).toString();
                            break;
                        case '$':
                        	para[i] = new StringBuffer("\"").append( para[i].substring(1)).append("\"").toString();
                        	break;
                        default :
                    }
                }
            }
            // Rule type 1 calls the named function with the mapped parameters passed through
            // StringTools.concate with ", "; the alert is emitted only when the rule has a
            // message.
            script.append("if(!").append(fn).append("(")
                .append(StringTools.concate(para, ", ")).append(")){");
            if( !StringTools.isBlankStr( fv.getErrorAlertMsg() ) )
                script.append("alert(\"").append(cnName).append(fv.getErrorAlertMsg()).append("\");");
            script.append("try{").append(formCtrlName).append(".focus();}catch(e){;}");
            script.append(" return false;}");
        }
        else if( fv.getRuleType() == 2 )
        {
            // Rule type 2 embeds the expression as a JavaScript regex literal and tests only
            // non-empty values. Without a message, the alert shows the display name plus a fixed
            // format-error text, and a blank expression emits nothing.
            if( !StringTools.isBlankStr( fv.getExpression() ) )
            {
                script.append("if(").append(formCtrlName).append(".value != \"\" && !/")
                    .append( fv.getExpression() ).append("/.test(")
                    .append(formCtrlName).append(".value)){");
                if( !StringTools.isBlankStr( fv.getErrorAlertMsg() ) )
                    script.append("alert(\"").append(cnName).append(fv.getErrorAlertMsg()).append("\");");
                else 
                    script.append("alert(\"").append(cnName).append("格式输入错误\");"); 
                script.append("try{").append(formCtrlName).append(".focus();}catch(e){;}");
                script.append(" return false;}");
            }
        }
    }
}
