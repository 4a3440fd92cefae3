/*
 * Holds one page template's definition: its form fields, file fields, control definitions, custom
 * marks, page variables, input parameters, data retrieval rule and raw content bytes.
 * setBinaryContent stores the bytes and reads a version number from the first line. For version
 * 3.0 or higher, getExecuteNode parses the content body after the first blank line into a
 * SimpleNode tree. It does this once, under a lock on the template. For access method 'e', the
 * bytes are split at position: the part before it serves query mode and the part from it to the
 * end serves add mode, each with its own tree and its own custom marks. setAccessMethod should run
 * before setBinaryContent, setDataRetrRule and getExecuteNode, because all three branch on it.
 */
package net.gartania.engine;

import java.io.BufferedReader;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.node.TemplateNodeParser;
import net.gartania.engine.node.el.SimpleNode;
import net.sylaria.util.Configuration;
import net.sylaria.util.MD5;
import net.sylaria.util.StringTools;

public class Template implements Serializable{
    private static final long serialVersionUID = 1L;
    /**
     * EDIT_TYPE_ADD is 0, which is the editType value that makes getExecuteNode route an 'e'
     * template to its add-mode part.
     */
    public final static int EDIT_TYPE_ADD = 0;
    public final static int EDIT_TYPE_UPDATE = 1;
    /**
     * Read once when the class loads; every decode of the content bytes uses this encoding.
     */
    private static String saveEncoding = Configuration.getInstance().getSaveEncoding();
   
    /**
     * Replaced by the number parsed in setBinaryContent; below 3.0 neither execute node is ever
     * parsed and both getters return null.
     */
    private double version = 1.0; //版本
    private Vector fields = null; //选项列表
    private Vector bolbFields = null; //上传文件域列表
    private Hashtable itemFields = null; //选项名称和对象映射
    //针对查询模板 ：自定义标记 ，仅用于显示内容
    private Vector customMark = null; //自定义标记
    private Vector addCustomMark = null;//添加模式下使用的自定义标记
    private Hashtable components = null; //存储控件定义文件内容
    private Hashtable components0 = null; //存储控件定义文件内容
    private int temp_Id;      //模板编号(OID)
    private String templateName; //模板名称
    private char accessMethod; //模板访问方式('q' 查询方式 'e'扩展查询方式 等)
    private byte[] htmlContent;       //模板内容
    //页面初始化变量
    private String variable;
    private HashMap variables = null;
    private String inputParameter; //输入参数对应
    private String dataRetrRule; //数据取数规则：即查询语句
    //模板状态
    private int status;
    private String addDataRetrRule;
    //记录是否入口，比如登陆前页面，或者供导入引用等……。
    private boolean isEntrance;
    private String submitTarget; //列表模板提交目标
    //该模板控制权限，权限id号
    private String roleId;
    //该模板所属系统名称
    private String appName;
    //本模板是否需要登陆才访问
    private boolean isNeedLogin = false;
    //是否含有定义控件引用数据库字段或者变量标签
    private boolean isNeedViewConn = false;
    //包含内容类型。
    //1  普通查询
    //2  查询定义内容第一行为systemquery2.jsp
    //4  查询定义内容第一行为systemquery.jsp
    //128 查询定义内容第一行为publishlist.jsp
    private int intQueryState = 0; //访问状态
    /**
     * Byte offset splitting an 'e' template's content: bytes [0, position) are the query part and
     * [position, end) the add part.
     */
    private int position;
    
    //是否有自定义标记
    private boolean isHaveCustomMark = false; //存在查询模式下用
    private boolean isHaveAddCustomMark = false; //存在添加模式下使用
    //是否刚加载过
    private boolean isNew = true;
	//本模板是否是通过表达式实现的权限控制
	private boolean isAccessExpression = false;
    //预留的存储字段
    private Hashtable tag = new Hashtable();
    
    private String[][] relation; //表与表之间的关联关系
    //标识执行时是否需要行权限，
    private String rowRightReqValues = "";
    //缓存时间(毫秒)
    private int cacheTime = 0;

    private ArrayList sysField = null; //系统字段
    //模板要执行的class
    private String[] actionClass = null;
    
    //保存访问模板具体执行的Action
    private String enterAction = null;
    //模板内容解析后的执行节点
    private SimpleNode executeNode = null;
    /**
     * Parsed tree of the add-mode part of an 'e' template, built by getExecuteNode2.
     */
    private SimpleNode executeNode2 = null;
    /**
     * getActionClass reads this array with one-based indexes.
     */
    void setActionClass(String[] arrClass){
        this.actionClass = arrClass;
    }
    
    /**
     * Each CRLF line starts with a field name ending at the first space; the text between "2{" and
     * the line's last character becomes the write permission. For example, "amount x 2{r1,r2}"
     * gives field "amount" the permission "r1,r2", and a line without "2{" clears the permission.
     * Lookup with findAll also searches file fields.
     */
    void setFieldPermission(String fieldPermission){
        if(fieldPermission == null || fieldPermission.trim().equals("")){
            return;
        }
        String[] permission = fieldPermission.split("\r\n");
        int pos = 0,pos1 = 0;
        for(int i=0;i<permission.length;i++){
            pos = permission[i].indexOf("2{");
            pos1 = permission[i].indexOf(" ");
            String name = permission[i].substring(0,pos1);
            TemplateField field = this.getFieldByName(name, true);
            if(pos == -1){
                field.setWritePermission("");
            }else{
                field.setWritePermission(permission[i].substring(pos+2,permission[i].length()-1));
            }
        }
    }
    //扩展查询模板添加模式下使用的执行节点
    private SimpleNode getExecuteNode2() throws Exception{
        // Checked once without the lock and again inside it, so concurrent callers parse the
        // content only once.
        if(executeNode2 == null){
            synchronized(this){
                if(version >= 3.0 && executeNode2 == null){
                    String _content = null;
                    // Decodes only the add part, from position to the end of the bytes.
                    _content = new String(htmlContent,position,htmlContent.length-position,saveEncoding);
                    // The header runs up to the first blank line; its first line is skipped and
                    // the remaining lines become add-mode custom marks. The body after the
                    // four-character separator is parsed.
                    int pos = _content.indexOf("\r\n\r\n");
                    String header = _content.substring(0,pos);
                    int pos1 = -1;
                    if((pos1 = header.indexOf("\r\n"))!= -1){
                        setCustomMark(header.substring(pos1+2),0);
                    }
                    executeNode2 = new TemplateNodeParser().parse(_content.substring(pos+4));
                    // The bytes are released only when the query-mode tree also exists, because
                    // getExecuteNode still needs bytes [0, position).
                    if(executeNode != null){
                        htmlContent = null;
                    }
                }
            }
        }
        return executeNode2;
    }
    /**
     * 将模板内容解析为SimpleNode执行节点
     * 扩展查询模板在添加模式下使用getExecuteNode2
     */
    public SimpleNode getExecuteNode(int editType) throws Exception{
        // An 'e' template asked for editType 0 (EDIT_TYPE_ADD) is served from its add part; every
        // other case uses executeNode.
        if(accessMethod == 'e' && editType == 0){
            return getExecuteNode2();
        }
        if(executeNode == null){
            synchronized(this){
                if(version >= 3.0 && executeNode == null){
                    String _content = null;
                    if(accessMethod == 'e'){
                        // For 'e', only the query part before position is decoded; other methods
                        // decode the whole content.
                        _content = new String(htmlContent,0,position,saveEncoding); 
                    }else
                        _content = new String(htmlContent,saveEncoding);
                    int pos = _content.indexOf("\r\n\r\n");
                    String header = _content.substring(0,pos);
                    int pos1 = -1;
                    if((pos1 = header.indexOf("\r\n"))!= -1){
                        setCustomMark(header.substring(pos1+2),1);
                    }
                    executeNode = new TemplateNodeParser().parse(_content.substring(pos+4));
                    // After release, getBinaryContent returns null, so callers needing the raw
                    // bytes must read them before the trees are built.
                    if(executeNode2 != null || accessMethod != 'e'){
                        htmlContent = null;
                    }
                }
            }
        }
        return executeNode;
    }
    
    /**
     * Indexes are one-based: index 1 returns actionClass[0], and 0 or anything above the array
     * length returns null.
     */
    public String getActionClass(int index){
        if(actionClass != null && index >0 && index <= actionClass.length){
            return actionClass[index-1];
        }
        return null;
    }
    
    public boolean isNewLoaded(){
        return this.isNew;
    }
    
    public double getVersion(){
        return this.version;
    }
    
    public void setCacheTime(int time){
        // Converts minutes to milliseconds and keeps -1 unchanged as a marker; for example, 5
        // becomes 300000.
        this.cacheTime = (time==-1)?-1:(time*60*1000);
    }
    
    public int getCacheTime(){
        return this.cacheTime;
    }
    
    /**
     * Backed by a Hashtable, so a null key or value throws NullPointerException.
     */
    public void setTag(String key,Object value){
        this.tag.put(key,value);
    }
    
    public Object getTag(String key){
        return this.tag.get(key);
    }
    
    synchronized void setNewLoaded(boolean isNew){
        this.isNew = isNew;
    }
    
    /**
     * Keys are the html element ids registered by setComponentDefine; returns null rather than an
     * empty enumeration when no control is defined.
     */
    public Enumeration getComponentIds(){
        if(this.components == null){
            return null;
        }
        return this.components.keys();
    }
    
    public ComponentData getComponent(String id){
        if(this.components == null){
            return null;
        }
        return (ComponentData)this.components.get(id);
    }
    
    /**
     * Looks up the same ComponentData objects as getComponent, but keyed by the definition's name
     * line.
     */
    public ComponentData getComponentByCnName(String cnName){
        if(this.components0 == null){
            return null;
        }
        return (ComponentData)this.components0.get(cnName); 
    }
    
    boolean isNeedViewConn(){
        return this.isNeedViewConn;
    }
    
    /**
     * Non-'e' templates always store into customMark. For 'e', addItem 0 stores the add-mode marks
     * and sets only their flag; any other value stores the query-mode marks.
     */
    void setCustomMark(Vector v,int addItem){
        if(accessMethod != 'e')
            this.customMark = v;
        else{
            if(addItem == 0){
                this.addCustomMark = v;
                this.isHaveAddCustomMark = true;
                return;
            }
            this.customMark = v;
        }
        this.isHaveCustomMark = true;
     }
    
    /**
     * Uses the same routing as the setter, so for non-'e' templates addItem is ignored.
     */
    public Vector getCustomMark(int addItem){
        if(accessMethod != 'e')
            return customMark;
        return addItem==0?this.addCustomMark:this.customMark;
    }
    
    /**
     * Stays true until setBinaryContent receives a non-empty array.
     */
    private boolean isEmptyCompileContent = true;
    boolean isEmptyContent(){
    	return isEmptyCompileContent;
    }
    
    public boolean isHaveCustomMark(int addItem){
        if(accessMethod != 'e')
            return this.isHaveCustomMark;
        return addItem==0?this.isHaveAddCustomMark:this.isHaveCustomMark;
    }
    
    public int getTemp_Id(){
        return temp_Id;        
    }
    
    public void setTemp_Id(int temp_Id){
        this.temp_Id = temp_Id;
    }
    
    public String  getTemplateName(){
        return templateName;        
    }
    
    /**
     * 根据下标获取表单域对象
     *
     * @param index 下标
     * @return 表单域对象
     */
    public TemplateField get(int index) {
        if (fields == null) {
            return null;
        }
        return (TemplateField)fields.get(index);
    }
    
    /**
     * 根据表单名称,取得某一个表单域
     *
     * @param controlName java.lang.String  //表单名称
     * @return 表单域对象
     */
    public TemplateField getFieldByName(String controlName){
        if ( itemFields == null)
            return null;
        return (TemplateField)itemFields.get(controlName);
    }
     
    
    /**
     * With findAll, falls back to a linear scan of the file fields, which finds file fields that
     * add kept out of itemFields; the first matching name wins.
     */
    public TemplateField getFieldByName(String controlName,boolean findAll){
        TemplateField field = null;
        field = getFieldByName(controlName);
        if(field == null && findAll){
            for(int x=0;x<this.fileLength();x++){
                if( getFileField(x).getFormCtrlName() != null  
                ){
                    if(getFileField(x).getFormCtrlName().equals(controlName)){
						   field = getFileField(x);
						   break;
					   }
                }
            }
        }
        return field;
    }
    
    /**
     * 返回文件域数量
     */
    public int fileLength(){
        return bolbFields == null?0:bolbFields.size();
    }
    
    /**
     * 根据文件域下标获取表单域对象
     *
     * @param index 下标
     * @return 文件域对象
     */
    public TemplateField getFileField(int index) {
        if (bolbFields == null) {
            return null;
        }
        return (TemplateField)bolbFields.get(index);
    }    
    
    /**
     * 返回选项数量
     */
    public int length(){
        return fields == null?0:fields.size();
    }
    
    public void setTemplateName(String templateName){
        this.templateName = templateName;
    }
    
    public char getAccessMethod(){
        return accessMethod;
    }
    
    public String getInputParameter(){
        return this.inputParameter;
    }
    
    public void setAccessMethod(char accessMethod){
        this.accessMethod = accessMethod;
    }
    
    /**
     * Only 'q' templates get a query state. Content shorter than 100 bytes is decoded and checked
     * for a leading page name: "systemquery2.jsp" gives 2, "systemquery.jsp" gives 4,
     * "publishlist.jsp" gives 128. Longer content, or content that fails to decode, gives 1.
     */
    public void setBinaryContent(byte[] b) throws Exception{
        String temp = null;
        if(accessMethod == 'q'){
            try{
                //内容较短时按其开头的页面名称判断查询状态
                if(b.length < 100)
                    temp = new String(b,saveEncoding);
            }catch(Exception ex){
                ex.printStackTrace();
            }
            if( temp != null && temp.trim().startsWith("systemquery2.jsp")){
                this.intQueryState = 2;
            }
            else if( temp != null && temp.trim().startsWith("systemquery.jsp")){
                    this.intQueryState = 4;
            }
            else if( temp != null && temp.trim().startsWith("publishlist.jsp")){
                this.intQueryState = 128;
            }
            else
            	this.intQueryState = 1;     
        }
        this.htmlContent = b;
        isEmptyCompileContent = this.htmlContent == null || this.htmlContent.length == 0;
        // Re-read on every call, so replacing the content can change whether execute nodes will be
        // parsed.
        version = getVersion(b);
    }
    //从内容第一行读取版本号
    private double getVersion(byte[] bts ){
		// Finds the first '\r'; content with none is treated as version 1.0.
		int index = -1;
		for(int i=0;i<bts.length;i++){
			if(bts[i] == '\r'){
				index = i;
				break;
			}
		}
		if(index==-1)
			return 1.0d;
		else
			return Double.valueOf(new String(bts,2,index)).doubleValue();
	}
	
    /**
     * 返回查询状态,只有访问模式为 'q'时状态才有效
     */
    public int getQueryState(){
        return intQueryState;
    }
    
    public byte[] getBinaryContent(){
        return this.htmlContent;
    }
    
    /**
     * 设置控件定义内容对应的对象
     */
    public void setComponentDefine(String componentDefine){
        BufferedReader br = null;
        String arrComponent[] = null;
        ComponentData cd_Temp = null; 
        if(componentDefine == null 
            || componentDefine.trim().equals(""))
            return ;
        arrComponent = componentDefine.split("\r\n\r\n");
        try{    
            //每个arrComponent中为一条控件定义
            for (int i = 0; i < arrComponent.length; i++) { 
                String name = null,id = null,htmlElement = null;
                String attr = null,tagData = null;
                br = new BufferedReader(new StringReader(arrComponent[i].trim()));
                name = br.readLine();
                // Drops the first and last character of names longer than two characters; for
                // example, "[Title]" becomes "Title".
                if(name != null && name.length() > 2)
                    name = name.substring(1,name.length()-1);
                id = br.readLine();
                if(id == null)
                    id = "";
                htmlElement = br.readLine();
                if(htmlElement == null || (htmlElement!=null && htmlElement.trim().equals(""))){
                	// A blank html element line is replaced by "C_" followed by the MD5 of the
                	// name, so each definition still gets a key.
                	htmlElement = new StringBuffer("C_").append(new MD5().getMD5ofStr(name)).toString();
                }
                attr = br.readLine();
                tagData = br.readLine();
                if(attr != null)
                {
                    attr = attr.replaceAll("--n--e--w--l--i--n--e--","\r\n");
                }
                if(tagData != null)
                {
                    tagData = tagData.replaceAll("--n--e--w--l--i--n--e--","\r\n");
                }
                br.close();
                if (htmlElement == null || id == null ||
                    htmlElement.trim().equals("") || id.trim().equals(""))
                    continue;
                
                //根据该控件定义内容id取得控件id相关信息
                cd_Temp = ObjectCache.getInstance().getComponentData(id);
                
                if(cd_Temp == null || cd_Temp.getId() == null)
                    continue;
                ComponentData cd = new ComponentData(name,id,htmlElement,attr);
                cd.setClassName(cd_Temp.getClassName());
                cd.setType(cd_Temp.getType());
                if (components == null)
                    this.components = new Hashtable();
                if (components0 == null)
                    this.components0 = new Hashtable();
                if(tagData != null)
                    cd.setTagData(tagData);
                this.components.put(htmlElement,cd);
                this.components0.put(name,cd);
                // Only a two-character type is examined, and its second character decides; for
                // example, a type of "01" or "03" marks the template as needing a view connection.
                if(cd_Temp.getType() != null && !cd_Temp.getType().trim().equals("") && cd_Temp.getType().trim().length() == 2){
                    char type = cd_Temp.getType().charAt(1);
                    if(type == '1' || type == '3'){ //表示可能含有数据库字段引用
                        this.isNeedViewConn = true;
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    /**
     * Does nothing if the mode already has marks, so re-parsing never replaces them. Each line
     * loses its first two characters and becomes a mark of type "C_"; for example, "##Title"
     * becomes a mark named "Title".
     */
    private void setCustomMark(String s,int addItem){
        if(this.isHaveCustomMark(addItem))
            return;
        String arrCustomMark[] = s.split("\r\n");
        Vector vt = new Vector();
        for(int i = 0; i < arrCustomMark.length;i++){
            CustomMark cm = new CustomMark();
            cm.setName(arrCustomMark[i].substring(2));
            cm.setType("C_");
            vt.add(cm);
        }
        if( vt.size() > 0)
            this.setCustomMark(vt,addItem);
    }
    /**
     * 页面变量
     */
    public void setVariables(String variables){
        // The raw text is kept for getVariables whether or not it parses.
        this.variable = variables;
        if(StringTools.isBlankStr(variables)) return;
        int pos = -1;
        String temp[] = variables.split("\r\n");
        for(int i = 0; i < temp.length;i++){
            // Splits each CRLF line at its first '=', lowercasing and trimming the name and
            // trimming the value; for example, "PageSize = 20" stores "pagesize" mapped to "20". A
            // repeated name keeps its last value, and lines without '=' or with an empty name are
            // ignored.
            pos = temp[i].indexOf("=");
            if(pos != -1){
                String name = temp[i].substring(0,pos).trim().toLowerCase();
                if(!name.equals("")){
                    if(this.variables == null)
                        this.variables = new HashMap();
                    this.variables.put(name.trim(),temp[i].substring(pos+1).trim());
                }
            }
        }
    }
    
    public String getVariables(){
        return this.variable;
    }
    
    /**
     * Each line containing "form." adds the text after its first "form." to a comma-separated
     * list; for example, "a=form.id" and "b=form.dept" give "id,dept". The list is never reset, so
     * calling this again appends to it.
     */
    public void setInputParameter(String inputParameter){
        this.inputParameter = inputParameter;
        //此处将form.参数自动作为行访问权限判断的对象
        if(StringTools.isBlankStr(this.inputParameter))
            return;
        String tempParameter[] = this.inputParameter.split("\r\n");
        int pos = -1;
        for(int i=0;i<tempParameter.length;i++){
            if((pos = tempParameter[i].indexOf("form.")) != -1){
                if(!this.rowRightReqValues.equals(""))
                    this.rowRightReqValues += ",";
                this.rowRightReqValues += tempParameter[i].substring(pos+5);
            }
        }
    }
    
    public String getRowRightReqParas(){
        return this.rowRightReqValues;
    }
    
    public void setDataRetrRule(String dataRetrRule){
    	String temp[] = null;
    	int pos = -1;
    	// Stores null as "" and trims anything else. Only 'e' templates derive table relations.
    	this.dataRetrRule = dataRetrRule==null?"":dataRetrRule.trim();
    	if( getAccessMethod() == 'e' 
    			&& !StringTools.isBlankStr(dataRetrRule)){
        	//下面是获得表与表之间关联关系
    		temp = CommonSqlParser.getInstance().splitRelation(this.dataRetrRule);
    		if(temp == null) return;
    		this.relation = new String[temp.length][2];
    		for(int i=0;i<temp.length;i++){
    			// Each relation string is split at its first '='; for example, "a.id=b.aid"
    			// becomes the row {"a.id", "b.aid"}.
    			pos = temp[i].indexOf("=");
    			this.relation[i][0] = temp[i].substring(0,pos);
    			this.relation[i][1] = temp[i].substring(pos+1);
    		}
    	}
    }
    
    public int getStatus(){
        return status;
    }
    
    public void setStatus(int status){
        this.status = status;
    }
    
    public String getAddDataRetrRule(){
        return addDataRetrRule;        
    }
    public String getDataRetrRule1(){
        return dataRetrRule;        
    }
    public void setAddDataRetrRule(String addDataRetrRule){
        this.addDataRetrRule = addDataRetrRule==null?"":addDataRetrRule.trim();        
    }
    
    public boolean isIsEntrance(){
        return isEntrance;
    }
    
    public void setIsEntrance(boolean isEntrance){
        this.isEntrance = isEntrance;
    }
    
    public String getSubmitTarget(){
        return submitTarget;
    }
    
    public void setSubmitTarget(String button_list){
        this.submitTarget = button_list;
    }
    
    public boolean isAccessByExpression(){
    	return isAccessExpression;
    }
    
    /**
     * A non-blank roleId switches on expression access control; a later blank value does not
     * switch it off.
     */
    public void setRoleId(String roleId){
        this.roleId = roleId;
        if(this.roleId != null && !this.roleId.trim().equals(""))
        	isAccessExpression = true;
    }
    
    public String getRoleId(){
        return roleId;
    }
    
    public String getAppName(){
        return appName;
    }
    
    public void setAppName(String appName){
        this.appName = appName;
    }
    
    public boolean isNeedLogin(){
        return this.isNeedLogin;
    }
    
    public void setIsNeedLogin(int isNeedLogin){
        // Only the value 1 means login is required; any other number means it is not.
        this.isNeedLogin = ( isNeedLogin == 1);
    }
    /**
     * Links the field back to this template and collects system fields. Hidden fields whose add
     * alias contains "session" are flagged to take their value from the session. Otherwise, hidden
     * fields whose alias contains "form" and ends with "date" take it from the form.
     */
    public void add(TemplateField aField){
        aField.setTemplate(this);
        if(aField.isSystemField()){
            if(this.sysField == null)
                sysField = new ArrayList();
            sysField.add(aField);
        }
        if(aField.getFormCtrlType().equals("hidden")){//增加对隐含域处理情况的判断
            if(aField.getAddFieldAlias().indexOf("session")>=0)//从session取得数据,包括主键域名称
                aField.setNeedValueFromSession(true);
            else if(aField.getAddFieldAlias().indexOf("form") >= 0 
            		&& aField.getAddFieldAlias().endsWith("date")){//隐藏域取系统时间
                aField.setNeedValueFromForm(true);
            }
        }
        // File fields always go to the file-field list, but only those with use method '2'
        // continue into the name map and the ordinary field list.
        if(aField.getFormCtrlType().equals("file")){
            if(bolbFields == null)
                bolbFields = new Vector();
            bolbFields.add(aField);
            if(aField.getUseMethod() != '2')
                return;
        }
        if(this.itemFields == null)
            this.itemFields = new Hashtable();
        // A duplicate control name replaces the earlier entry in the map, while both fields remain
        // in the ordered list.
        this.itemFields.put(aField.getFormCtrlName(),aField);
        if(fields == null)
            fields = new Vector();
        fields.add(aField);
    }
    
    public void setPosition(int pos){
        this.position = pos;
    }
    
    int getPosition(){
        return position;
    }
    
    public String[][] getTableRelation(){
        return this.relation;
    }
    
    /**
     * Lowercases the requested name to match keys stored by setVariables, so lookup is
     * case-insensitive; returns null when no variables were parsed.
     */
    public String getVariable(String name){
        if(this.variables == null)
            return null;
        return (String)variables.get(name.toLowerCase());
    }
    
    public void setEnterAction(String action){
    	this.enterAction = action;
    }
    
    public String getEnterAction(){
    	return this.enterAction;
    }
}
