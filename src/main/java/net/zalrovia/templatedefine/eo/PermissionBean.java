/*
 * Parses a form control's permission expression into read and write parts and renders them as Java
 * if-statement text calling per_smartform_permit.isValidAccess. Read is marked "1{" and write
 * "2{", each closed by "]}". Write permission also grants read. The three statements are built
 * once and cached.
 */
package net.zalrovia.templatedefine.eo;

public class PermissionBean{
    private String readIfStatement = null;
    private String notWriteIfStatement = null;
    private String writeIfStatement = null;
    private String permitExpression = null;
    private String [] readPermit=null;
    private String writePermit=null;

    public PermissionBean(){}
    
    public PermissionBean(String permitExpression,String formCtrlName) throws Exception{
        init(permitExpression,formCtrlName);
    }
    
    /**
     * A null expression returns early and keeps earlier state. Each part runs from after its
     * marker through the ] of its "]}": "1{[a]}2{[b]}" gives read "[a]", write "[b]", readPermit
     * ["[a]","[b]"].
     */
    public void init(String permitExpression,String formCtrlName) throws Exception{
        
        if(permitExpression==null)return;
        
        this.permitExpression=permitExpression;
        
        writePermit=null;
        
        readPermit=null;
        
        int pos1=permitExpression.indexOf("1{");
        
        int pos1_1=-1;
        
        int pos2_1=-1;
        
        int pos2=permitExpression.indexOf("2{");
        
        if(pos1!=-1){
            pos1_1=permitExpression.indexOf("]}",pos1);
            if(pos1_1!=-1)
            	pos1_1++;
        }
        
        if(pos2!=-1){
            pos2_1=permitExpression.indexOf("]}",pos2);
            if(pos2_1!=-1)
            	pos2_1++;
        }
        
        // Equal ends mean neither block is closed, or both markers share one "]}" as in
        // "1{2{[a]}". Either way the expression is rejected, naming the control.
        if(pos1_1==pos2_1){
            throw new Exception(new StringBuffer("表单元素[").append(formCtrlName).append("]权限表达式格式错误，表达式:").append(permitExpression).toString());
        }
        
        if(pos2==-1||pos2_1==-1){
            //写权限默认不可写
            writePermit=null;
        }
        else{
            //写权限
            writePermit=permitExpression.substring(pos2+2,pos2_1);
        }
        
        String _readPermit=null;
        
        if(pos1!=-1&&pos1_1!=-1)
            _readPermit=permitExpression.substring(pos1+2,pos1_1);
        
        if(writePermit==null&&_readPermit==null){
            readPermit=null;
            return;
        }
        
        // Slot 0 is the read part, slot 1 the write part; one may be null, but not both.
        readPermit=new String[2];
        
        readPermit[0]=_readPermit;
        
        readPermit[1]=writePermit;
        
        return;
    }

    /**
     * Joins the non-null slots with " || ". With no permission it returns if(false) without
     * caching.
     */
    public String getReadIfStatement(){
        if(readIfStatement==null){
            if(readPermit==null)return "if(false)";
            StringBuffer sb = new StringBuffer();
            for(int i=0;i<readPermit.length;i++){
                if(readPermit[i]!=null){
                    if(sb.length()>0)
                        sb.append(" || ");
                    sb.append("per_smartform_permit").append(".isValidAccess(\"");
                    sb.append(readPermit[i]);
                    sb.append("\")");
                }
            }
            sb.insert(0,"if(").append(")");
            readIfStatement=sb.toString();
        }
        return readIfStatement;
    }

    public String getNotWriteIfStatement(){
        // Without a write part the control always counts as not writable.
        if(writePermit==null)
            return "if(true)";
        if(notWriteIfStatement==null){
            StringBuffer sb = new StringBuffer();
            sb.append("if(!").append("per_smartform_permit").append(".isValidAccess(\"");
            sb.append(writePermit);
            sb.append("\"))");
            notWriteIfStatement=sb.toString();
        }
        return notWriteIfStatement;
    }

    public String getWriteIfStatement(){
        if(writePermit==null)
            return "if(false)";
        if(writeIfStatement==null){
            StringBuffer sb = new StringBuffer();
            sb.append("if(").append("per_smartform_permit").append(".isValidAccess(\"");
            sb.append(writePermit);
            sb.append("\"))");
            writeIfStatement=sb.toString();
        }
        return writeIfStatement;
    }

}
