package net.gartania.engine.control;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.Pagination;
import net.gartania.engine.SimpleListField;
import net.gartania.engine.common.BaseComponent;
import net.gartania.engine.common.I_ItemNodeFactory;
import net.gartania.engine.common.ItemNode;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.MapObject;
import net.sylaria.common.RequestObject;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

public class SimpleDataList extends BaseComponent {
	
	//表格内子元素-自定义标签
	private static final int DEFAULT_LINES = 8;     //默认8行
	private static final int DEFAULT_CHAR_SIZE = 30;  //如果没有定义最大显示字数，默认为30个西文或15个中文
	private static final int MULTI_AREA_WIDTH = 95;
	
	//显示调用页面设置的标志，各类设置方法由高到低
    private int SHOW_NOT_SETTING  = 0;    //无设置
	private int SHOW_FROM_PAGE    = 1;    //由页面设置
	private int SHOW_FROM_FIELD   = 2;   //由字段设置
    
	private Pagination pagination = null;
    
    private String tableName;    //必须设置，数据库表名
    private String fieldList;    //必须设置，字段名，当有多个字段时字段名用“,”分隔
    private String filter;       //选填，过滤条件
    private String sortField;    //选填，排序字段
    private String showPage;     //选填，点击记录后所要链接的页面（路径）
    private String parameter;    //选填，点击记录后所要向页面传递的参数
    private String listParam;    //选填，设置行数、列数、最大显示字数、宽度、高度、链接打开方式
    private String listIcon;     //选填，列表图标
    private String title;        //选填，标题（图标或文字）
    private String scrollParam;  //选填，滚动参数
    private String more;         //选填，更多
    private int morePos = 0;

    private String cssStyle;     //子元素CSS样式    
    private String mainStyle;    //父元素CSS样式
    private String dataListStyle;  //数据（列表中）CSS样式
    private String dataTdList;
    private String moreText = "更多...";
    private String moreTarget = "";

    private String paramField = null;
    
    private int eachColumnNumber = 1;   //每一列应有的子表格数
    private int lineNumber = DEFAULT_LINES;   //每一列有多少个子表格

    private String[] listStyle = null;    //最终拆分成数组
	private String[] fields = null;           //字段名最终拆分成数组
	private String[] callParamFromField = null;   //用于同时处理多个参数
	private String showPageField = null;      //记录点击要调用的页面，由字段设置
	
	private int showContnetMethod = SHOW_NOT_SETTING;
	private boolean isMultiList = false;
	private ResultSetMetaData rsd = null;    //记录结果集MetaData
	
	private int intLimitLineChars = DEFAULT_CHAR_SIZE;
	private String showTarget = "";                  //显示栏链接打开方式，默认为自身窗口
	private String queryField = null;  //出现查询子表格需要的查询字段
	private String pagePara = null;    //出现子表格翻页时的网页参数
	
	private ItemNode topNode = null;      //分类树的根节点
    private String factoryClass = null;   //节点工厂类的名称
    private String nodId = null;          //节点ID值
    private String areaField = null;      //行或列所标记的字段名
    private String rows = null;           //分类树的行数
    private String columns = null;        //分类树的列数
    private int area_Rows = 1;            //输入的行数
    private int area_Columns = 1;         //输入的列数
    
    //标记本标签是不是每个子切表格内自成一标签或属性不单一的情况下
    private boolean isMultiArea = false;
    
    //用于记录分类树循环子表格的当前结点值，以便正确显示标题链接或跳转页面
    private Object currentValue = null;
    private String itemMarkId = null;    //区域元素标识
    private int showChildData = 0;
    private String dbType = A_DbManager.DEFAULT_DATABASE;
    
 	//由于getMoreString()要在多处调用，初始化时对more属性进行分析
    protected void doInitAttribute(String attrs) throws Exception {    	
    	
    	tableName = getAttribute("tableName");
    	fieldList = getAttribute("fieldList");
    	filter = getAttribute("filter");
    	sortField = getAttribute("sortField");
    	showPage  = getAttribute("showPage");
    	parameter = getAttribute("parameter");
    	listParam = getAttribute("ListParam");
    	listIcon  = getAttribute("listIcon");
    	title = getAttribute("title");
    	scrollParam = getAttribute("scrollParam");
    	more = getAttribute("more");
    	
    	setListIcon();
    	
    	if (!StringTools.isBlankStr(more)) {
    		//more按";"进行拆分，最多六个栏位，以分号(;)隔开
    		String[] tempMore = more.split(";");
    		more = tempMore[0];
    		
    		if (tempMore.length > 3 && !StringTools.isBlankStr(tempMore[3])) {
    			if (!tempMore[3].equals("#")) {
    				moreText = tempMore[3];
    			} else {
    				moreText = "";
    			}
    		}
    		
    		if (tempMore.length > 5 && !StringTools.isBlankStr(tempMore[5]) && StringTools.isInteger(tempMore[5])) {
    			morePos = Integer.parseInt(tempMore[5], 10);
    		}
    		
    		if (tempMore.length > 1 && !StringTools.isBlankStr(tempMore[1])) {
    			if (moreText.equals("")) {
    				moreText = new StringBuffer("<img src=\"").append(tempMore[1])
    					.append("\" border=\"0\">").toString();
    			} else {
    				boolean isIconLeft = true;
    				if (tempMore.length > 2 && tempMore[2].equals("1")) {
    					isIconLeft = false;
    				}
    				
    				if (isIconLeft) {
    					moreText = new StringBuffer("<img src=\"").append(tempMore[1]).append("\" border=\"0\">&nbsp;")
    						.append(moreText).toString();
    				} else {
    					moreText = new StringBuffer(moreText).append("<img src=\"").append(tempMore[1])
    						.append("\" border=\"0\">").toString();
    				}
    			}
    		}
    		
        	if (tempMore.length > 4 && !StringTools.isBlankStr(tempMore[4])) {
        		moreTarget = new StringBuffer(" target=\"").append(tempMore[4]).append("\"").toString();
        	}
    	}
    	
    	cssStyle  = getAttribute("cssStyle");
    	mainStyle = getAttribute("mainStyle");
    	dataListStyle = getAttribute("listStyle");    	
    	queryField = getAttribute("queryField");
    	pagePara = getAttribute("pagePara");
    	
    	if (!StringTools.isBlankStr(dataListStyle)) {
       		int _pos = dataListStyle.indexOf(",");
    		if (_pos != -1) {
    			dataTdList = dataListStyle.substring(_pos + 1);
    			dataListStyle = dataListStyle.substring(0,_pos);
    		}
    	}
    	dataListStyle = getCommomCssStyle(dataListStyle);
    	dataTdList = getCommomCssStyle(dataTdList);
    	
    	if (!StringTools.isBlankStr(listParam)) {
    		listStyle = listParam.split(",");  //listParam以逗号(,)隔开，最多六个栏位
    	}
    	
    	fields = fieldList.split(",");
    	if (fields.length > 1) {
    		isMultiList = true;
    	}
    	
    	if (!StringTools.isBlankStr(showPage)) {
    		int temp_int1 = -1;
    		int temp_int2 = -1;
    		temp_int1 = showPage.indexOf("<$");
    		temp_int2 = showPage.indexOf("$>");    		
    		if (temp_int1 != -1 && temp_int2 != -1 && temp_int2 > temp_int1) {
    			showPageField = showPage.substring(temp_int1+2,temp_int2);
    			showContnetMethod = SHOW_FROM_FIELD;
    		} else {
    			showContnetMethod = SHOW_FROM_PAGE;
    		}
    		if (showContnetMethod == SHOW_FROM_PAGE) {
    			callParamFromField = getParamField();
    		}
    	}
    	
    	//设置单个列表内容的最大较多显示字数    	
    	if (listStyle != null) {
    	    if (listStyle.length >= 3 && isInteger(listStyle[2],-1)) {
    	    	try {
    	    		intLimitLineChars = Integer.parseInt(listStyle[2], 10);
    	    	} catch (Exception e){}    	    	
    	    }
    	    if (listStyle.length >= 6 && !StringTools.isBlankStr(listStyle[5])) {
    	    	showTarget = new StringBuffer(" target=\"").append(listStyle[5]).append("\"").toString();
    	    }
    	}
    	
    	//分类多设置
        factoryClass = getAttribute("factoryClass");
        nodId = getAttribute("nodId");
        areaField = getAttribute("areaField");
        rows = getAttribute("rows");
        columns = getAttribute("columns");
        itemMarkId = getAttribute("itemMarkId");
        
        if (!StringTools.isBlankStr(rows) && isInteger(rows)) {
        	area_Rows = Integer.parseInt(rows, 10) + 1;
        	if (area_Rows >= 9) {
        		area_Rows = 100;
        	}
        }
        
        if (!StringTools.isBlankStr(columns) && isInteger(columns)) {
        	area_Columns = Integer.parseInt(columns, 10) + 1;
        }
    }
    
    //执行初始化分类树的初始化操作
    private void initMultiAreaPara(I_ValuesObject request, ServletContext application, int method) throws Exception {    	
    	I_ItemNodeFactory i_fNode = null;
    	ServletContext _application = null;
    	if (application == null) {
    		_application = ((MapObject)request).getServletContext();
    	} else {
    		_application = application;    		
    	}
    	if (area_Rows == 1 && area_Columns == 1) {
    		return;
    	}
    	
    	if (StringTools.isBlankStr(areaField)) {
    		throw new Exception("分区标记字段未设置");
    	}
    	
    	if (StringTools.isBlankStr(factoryClass)) {
    		throw new Exception("没有设置节点工厂类");
    	} else {
    		factoryClass = factoryClass.trim();
    		if (!Pattern.matches("[A-Za-z_][A-Za-z_0-9]*(\\.[A-Za-z_][A-Za-z_0-9]*)*", factoryClass)) {
    			throw new Exception(new StringBuffer("节点工厂类[").append(factoryClass).append("]格式非法").toString());
    		}
    	}
    	
    	//如果itemMarkId不为空，从请求参数中取得分类ID
    	if (!StringTools.isBlankStr(itemMarkId) && !StringTools.isBlankStr(request.getParameter(itemMarkId))) {
    		nodId = request.getParameter(itemMarkId);
    	}
    	
    	try {
    		i_fNode = (I_ItemNodeFactory)Class.forName(factoryClass).newInstance();
    	} catch (Exception ex) {
    		ex.printStackTrace();
    		throw new Exception(new StringBuffer("节点工厂类[").append(factoryClass).append("]初始化失败").toString());
    	}
    	
    	if (nodId != null && request.getAttribute(new StringBuffer("save_item_node_").append(nodId).toString()) != null) {
    		topNode = (ItemNode)request.getAttribute(new StringBuffer("save_item_node_").append(nodId).toString());
        	return;
    	}
    	
    	//首选在内存中取
    	I_ItemNodeFactory ifc = null;    	
    	if ((ifc = (I_ItemNodeFactory)_application.getAttribute("SERVICE_ITEMS")) != null) {
    		ItemNode _temp = ifc.getNodeById(nodId);
    		if (_temp == null) {
    			_temp = ifc.getNodeByTag(nodId);  //试着用标记取得值
    		}
    		if (_temp != null) {
    			topNode = _temp;
    			return;
    		}
    	}
    	
    	try {
    		i_fNode.setConnection(conn);
    		topNode = i_fNode.getTopNode(nodId , request, method, 2);
    		request.setAttribute(new StringBuffer("save_item_node_").append(nodId).toString(), topNode);
    	} catch (Exception ex) {
    		ex.printStackTrace();
    		throw new Exception(new StringBuffer("调用节点工厂类[")
    		.append(factoryClass).append("]getTopNode()方法失败").toString());
    	}    	    	        
    }
    
    private String[] getParamField() {
    	//提取<$参数名$>格式的参数
    	StringBuffer fields = new StringBuffer();
    	int t1, t2;
    	if (StringTools.isBlankStr(parameter)) {
    		return null;
    	}
    	
    	for (t1 = parameter.indexOf("<$"); t1 >= 0; t1 = parameter.indexOf("<$", t2)) {
    		t2 = parameter.indexOf("$>", t1);
    		if (t2 == -1) {
    			break;
    		}
    		if (t2 != -1) {
    			if (fields.length() > 0) {
    				fields.append("\r\n");
    			}
    			fields.append(parameter.substring(t1+2, t2));
    		}
    	}
    	
    	//当有多个参数时提取参数间以“,”号间隔
    	paramField = fields.toString().replaceAll("\r\n", ",");
       	
    	return ((fields.length() > 0) ? fields.toString().split("\r\n") : null);
    }
 
	public void doPost(ServletContext application, HttpServletRequest request, 
			HttpServletResponse response) throws Exception {
	}

	public String doView(ServletContext application, HttpServletRequest request, 
			HttpServletResponse response) throws Exception {
		StringBuffer content = null;
		Statement smt = null;
		ResultSet rsList = null;
		
		int method = 0;
		I_ValuesObject _request = null;
		if (request != null) {
			_request = new RequestObject(request);
		} else {
			_request = new MapObject(parameterValues);
			method = 1;
		}
		
		if (_request.getType() == I_ValuesObject.TYPE_REQUEST && !StringTools.isBlankStr(showPage) && showPage.startsWith("$")) {
			showPage = new StringBuffer(String.valueOf(request.getContextPath())).append(showPage.substring(1)).toString();
		}
		
		if (StringTools.isBlankStr(tableName)) {
    		throw new Exception("没有设置数据库表");
    	}
		
		if (StringTools.isBlankStr(fieldList)) {
    		throw new Exception("没有设置数据列表字段");
    	}		
		
		content = new StringBuffer();
		smt = conn.createStatement();	
		try {
		
		pagination = Pagination.getInstance(_request);
		
		//设置pagination变净
    	setPagination(_request,pagination);
		
		if (area_Columns > 1 || area_Rows > 1) {
    	    //执行分类属性的初始化操作
    		initMultiAreaPara(_request, application, method);
        }
		
		if (area_Columns != 1 || area_Rows != 1) {
			//多区域
			boolean isAreaEnd = false;
			isMultiArea = true;
			
			int y = 0;
			int width = 100 / area_Columns;
			int j = 0;  //指定节点下的子节点的位移下标
			String prefixTitle = getTitleHtml();
			
			pagination = Pagination.getInstance(_request);
			
			//设置pagination变净
	    	setPagination(_request,pagination);
	    	
	    	if (!StringTools.isBlankStr(prefixTitle)) {
	    		prefixTitle = new StringBuffer(prefixTitle).append("&nbsp;").toString();
	    	}
			
			for (int x = 0; (x < area_Rows && !isAreaEnd); x++) {
				content.append("<tr>");
				
				for (y = 0; y < area_Columns; y++) {
					if (j >= topNode.length()) {
	    		    	isAreaEnd = true;     //此区域已结束
	    		    }
					
					if (isAreaEnd) {
						break;
					}
	    		    
	    		    if (topNode.get(j).length() > 0 && showChildData == 0) {
	    		    	//分类树只显示最低一级分类
	    		    	y--;
	    		    	j++;
	    		    	continue;
	    		    }
	    		    
	    		    //此区域尚有子结点未用完
	    		    //显示一列分区数
	    			content.append(new StringBuffer("<td valign=\"top\" width=\"").append(width).append("%\" ")
	    				.append("style=\"padding-bottom:12px\">").toString());
	    			int cellStart = content.length();
	    			title = new StringBuffer(prefixTitle).append(topNode.get(j).getName()).toString();
	    			currentValue = topNode.get(j);
	    			
	    			//针对分类id可能较复杂，id值为String类型，要用单引号(')括起来
	    			pagination.setBaseSql(getSelectSql(getFieldSqlValue(topNode.get(j++))));
	    			rsList = pagination.getResultSet(conn);
	    			rsd = rsList.getMetaData();
	    			if (rsList.next()) {
	    				if (lineNumber <= 1 && lineNumber != -1) {
	    					content.append(showSingleLine(rsList));
	    				} else {	    				
	    					content.append(showMultiLine(null, rsList, MULTI_AREA_WIDTH));
	    				}
	    			} else {
	    				content.append(showSingleLine(null));
	    			}
	    			rsList.close();
	    			
	    	    	if (!StringTools.isBlankStr(scrollParam)) {
	    	    		content.insert(cellStart, getMarquee()).append("</Marquee>");
	    	    	}
	    	    	content.append("</td>");
				}  //for (int y = 0; y < area_Columns; y++)
				
				if (x > 0 && y < area_Columns) {
					for (; y < area_Columns; y++) {
						content.append("<td>&nbsp;</td>");
					}
				}
				
				content.append("</tr>\r\n");
			}  //for (int x = 0; (x < area_Rows && !isAreaEnd); x++)
			content.insert(0,"<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\">\r\n") //多个子表格省去样式
				.append("\r\n</table>");
		} else {
			//取所需数据集
			rsList = pagination.getResultSet(conn);
			rsd = rsList.getMetaData();
			
			if (rsList.next()) {
				if (lineNumber <= 1 && lineNumber != -1) {
					content.append(showSingleLine(rsList));
				} else {
			        content.append(showMultiLine(_request, rsList));
				}
			} else {
				if (StringTools.isBlankStr(queryField)) {
					for (int y = 0; y < lineNumber; y++) {
						content.append(new StringBuffer("<tr><td")
							.append(dataTdList).append(">&nbsp;</td></tr>\r\n").toString());
					}
				} else if (!StringTools.isBlankStr(pagePara)) {
					//下面代码只是用于当前记录为零且有搜索条件的情况
					content.append("<div class=\"noRecord\">没有符合条件的记录");
					//无符合条件记录则直接显示数据列表表格有数据翻页
	    			content.append(new StringBuffer(String.valueOf(pagination.getPageListHtml(_request,null))).append("</div>").toString());
				}
			}
			
			if (!StringTools.isBlankStr(scrollParam)) {
	    		content.insert(0, getMarquee()).append("</Marquee>");
	    	}
		}  //if (area_Columns != 1 || area_Rows != 1)
    	return content.toString();
		} finally {
			if (rsList != null) {
				rsList.close();
			}
			smt.close();
		}
	}
	
	private void setPagination(I_ValuesObject request, Pagination pagination) {
		String[] arrTemp = null;
	    String[] fieldAttr = null;
	    SimpleListField[] fields = null;
		
	    int pageSize = 1;
		int intCurrentPage = 1;
		String currentPage = request.getParameter("currentPage");
		
		if (StringTools.isInteger(currentPage)) {
			intCurrentPage = Integer.parseInt(currentPage, 10);
		}
		
		if (listStyle != null && !StringTools.isBlankStr(listStyle[0]) && isInteger(listStyle[0],-1)) {
	 		lineNumber = Integer.parseInt(listStyle[0], 10);
	 	}
	 	
	 	if (listStyle != null && listStyle.length > 1 && !StringTools.isBlankStr(listStyle[1]) && isInteger(listStyle[1])) {
	 		eachColumnNumber = Integer.parseInt(listStyle[1], 10);
	 	}
		
		pageSize = lineNumber * eachColumnNumber;
		pagination.setComponentName(name);
		pagination.setPageListPara(pagePara);	
		//设置搜索条件
	    if (!StringTools.isBlankStr(queryField)) {
	    	//字段属性按“,”进行拆分，一共5个栏位，各字段间用分号“;”隔开
	        arrTemp = queryField.split(";");
	        fields = new SimpleListField[arrTemp.length - 1];  //第一个是按钮
		        
	        for (int j = 1; j < arrTemp.length; j++) {
	        //配置内容如："用户列表，fsj_pkid，1，6=，1"，共五个栏位，各列格式不能改变
	        	fieldAttr = arrTemp[j].split(",",5);
		            
	        	fields[j-1] = SimpleListField.getInstance();
	        	fields[j-1].setFieldCnName(fieldAttr[0]);
	        	fields[j-1].setFieldName(fieldAttr[1]); 
	        	if (StringTools.isInteger(fieldAttr[2])) {
		            fields[j-1].setFieldType(Integer.parseInt(fieldAttr[2], 10));
		        }
				fields[j-1].setOperator(fieldAttr[3]);
				if (!StringTools.isBlankStr(fieldAttr[4])) {
					fields[j-1].setDefaultValue(fieldAttr[4]);
				}
				
				if (!StringTools.isBlankStr(fieldAttr[1])) {
					fields[j-1].setFieldValue(request.getParameter(fieldAttr[1]));
				}
	        }
		        
           pagination.setQueryField(fields);
		}
	    
	    pagination.setPageParameter(1, intCurrentPage, pageSize);
	    pagination.setBaseSql(getSelectSql(null));
	    if (!StringTools.isBlankStr(sortField)) {
	    	pagination.setOrderFields(sortField);
	    }
	}
	
	private String getFieldSqlValue(ItemNode _node) {
		if (_node.getNodeIdDataType() == Types.CHAR || _node.getNodeIdDataType() == Types.VARCHAR) {
			return new StringBuffer("'").append(_node.getNodeId()).append("'").toString();
		} else {
			return _node.getNodeId();
		}
	}
	
	private String getMoreString() {
		if (StringTools.isBlankStr(more)) {
			return "";
		}
		
		if (!isMultiArea) {
			return (more != null ? more : "");
		} else {
			ItemNode tempNode = (ItemNode)currentValue;
			if (more.lastIndexOf("?") != -1) {
				return new StringBuffer(more).append("&id=").append(tempNode.getNodeId()).toString();
			} else {
				return new StringBuffer(more).append("?id=").append(tempNode.getNodeId()).toString();
			}
		}
	}
	
	private String getCssStyle() {
		if (StringTools.isBlankStr(cssStyle)) {
			return "";
		} else if (Pattern.matches("^.*style.*=.+$", cssStyle.toLowerCase())) {
			return new StringBuffer(" ").append(cssStyle).toString();
		}
		return new StringBuffer(" class=\"").append(cssStyle).append("\"").toString();
	}
	
	private String getMainCssStyle() {
		if (StringTools.isBlankStr(mainStyle)) {
			return "";
		} else if (Pattern.matches("^.*style.*=.+$", mainStyle.toLowerCase())) {
			return new StringBuffer(" ").append(mainStyle).toString();
		}
		
		return new StringBuffer(" class=\"").append(mainStyle).append("\"").toString();	
	}
	
	//单行显示列表
	private StringBuffer showSingleLine(ResultSet rs) throws Exception {
		StringBuffer content = new StringBuffer();
		int columns = 0; 
		String temp = null;
		
		while (rs != null && columns < eachColumnNumber) {  //外围表格格式已经定义好，这里就写单行内的内容
			if (content.length() > 0) {
				content.append("&nbsp;&nbsp;&nbsp;");       //每个列表之间用3个空格分开
			}
			content.append(new StringBuffer(getListIcon())
				.append(getListTitleHtml(rs)).toString());  //在完成图标和数据的表述
			
			//再根据条件决定是否显示第2个字段即fields[1],一般为日期
			if (isMultiList && !StringTools.isBlankStr(temp = getValue(2, rs))) {
				content.append("&nbsp;(<font color=#999999>").append(temp).append("</font>)");
			}
			
			columns++;
			if (!rs.next()) break;
		}		
		
		if (content.length() > 0) {
			content.insert(0,new StringBuffer("<span").append(getCssStyle())
				.append(getListAreaHtml(0,0)).append(">").toString());
			content.append("</span>");				
    		
			if (!StringTools.isBlankStr(title)) {
				//有标题时在标题栏中显示"MORE"链接
				content.insert(0,new StringBuffer("<table cellpadding=\"0\" cellspacing=\"0\">")
				    .append("<tr><td").append(getMainCssStyle()).append(">")
				    .append("<table width=\"100%\" height=\"100%\" cellpadding=\"0\"")
				    .append(" cellspacing=\"0\"><tr><td noWrap width=\"60%\" class=\"title\">")
				    .append(getTitleHtml()).append("</td>")
				    .append((!StringTools.isBlankStr(more) ? 
				    		(new StringBuffer("<td noWrap align=\"right\"><a href=\"").append(getMoreString())
				    		     .append("\"").append(moreTarget).append(" class=\"more\">")
				    		     .append(moreText).append("</a></td>").toString()) : ""))
				     .append("</tr></table></td></tr>\n<tr><td>").toString());
			} else if (!StringTools.isBlankStr(more) && StringTools.isBlankStr(title)) {
				content.append(new StringBuffer("&nbsp;&nbsp;&nbsp;&nbsp;<a href=\"")
					.append(getMoreString()).append("\"").append(moreTarget)
					.append(" class=\"more\">").append(moreText).append("</a>").toString());
			}
			
			if (!StringTools.isBlankStr(title)) {
				content.append("</td></tr></table>");
			}			
		} else {
			if (!StringTools.isBlankStr(title)) {
				content.insert(0, new StringBuffer("<table width=\"95%\"><tr><td")
				    .append(getMainCssStyle()).append(">").append(getTitleHtml()).toString());
			}
			
			if (!StringTools.isBlankStr(title)) {
				content.append(new StringBuffer("</td></tr>\r\n<tr><td>")
					.append(getEmptyAreaHtml()).append("</td></tr></table>").toString());
			}
		}
		return content;
	}
	
	//返回空数据区域表格 
	private String getEmptyAreaHtml() {
		StringBuffer content = new StringBuffer();
		
		for (int x = 0; x < lineNumber; x++) {
			content.append(new StringBuffer("<tr><td")
				.append(dataTdList).append(">&nbsp;</td></tr>\n").toString());
		}
		
		content.insert(0, new StringBuffer("<table").append(getListAreaHtml(1,0))
			.append(getCssStyle()).append(">\n").toString()).append("</table>");
		
		return content.toString();
	}
	
	//根据当前集合元素的类型，取得输出结果
	private String getValue(int index,ResultSet rs) throws Exception {
		Clob clob = null;	
	    int type = rsd.getColumnType(index);
	        
	    switch (type) {
	    	case Types.CHAR:
	    	case Types.VARCHAR:
	    		return rs.getString(index);
	    
	    	case Types.TIMESTAMP:
	    	case Types.DATE:
	    	case Types.TIME:
	    		return StringTools.dateToString(rs.getDate(index), false);

	    	case Types.NUMERIC:
	    	case Types.INTEGER:
	    		return new StringBuffer().append(rs.getLong(index)).toString();
	    			//能否考虑返回double类型？采用非数(NaN)处理，但在java代码中不能判断NaN
	    	case Types.DOUBLE:
	    		return new StringBuffer().append(rs.getDouble(index)).toString();
	    	
	    	case Types.CLOB:
	    		clob = rs.getClob(index);
	    		return ((clob != null) ? Tools.readFromClob(clob) : null);
	    		
	    	default:
	    		throw new Exception("定义的列表字段在限制范围之外");
	    }
	}
	
	private StringBuffer showMultiLine(I_ValuesObject request,ResultSet rs) throws Exception {
		return showMultiLine(request, rs, 0);
	}
	
	private void setContent(StringBuffer content, ResultSet rs) throws Exception {
		String temp = null;
		content.append(new StringBuffer("<td").append(dataTdList).append(">").toString());
		
		if (!StringTools.isBlankStr(getListIcon())) {
			content.append(new StringBuffer("<table width=\"100%\" cellpadding=\"0\" ")
				.append("cellspacing=\"0\"><tr><td width=\"15\" class=\"listIcon\">")
				.append(getListIcon()).append("</td><td>").toString());
		}
		
		content.append(getListTitleHtml(rs));
		
		//若有多个数据栏位，则按需要显示时间栏位
		//时间栏位使用dateCss样式，不再指定颜色
		if (isMultiList && !StringTools.isBlankStr(temp = getValue(2, rs))) {
			content.append(new StringBuffer("&nbsp;<font class=\"dateCss\">").append(temp).append("</font>").toString());
		}
		
		if (!StringTools.isBlankStr(getListIcon())) {
			content.append("</td></tr></table>");
		}
		content.append("</td>");
	}
	
	private StringBuffer showMultiLine(I_ValuesObject request,ResultSet rs, int width1) throws Exception {
		StringBuffer content = new StringBuffer();
		int columns = 0; 
		String temp = null;
		int x = 0, y = 0;
		boolean isEnd = false;
		int _width = 100;
		
		if (!StringTools.isBlankStr(listIcon)) {
			listIcon = listIcon.replaceAll("&nbsp;", "");
		}
		
		if (width1 != 0) {
			_width = width1;
		}
		
		while (!isEnd) {
			for (x = 0; (lineNumber == -1 || x < lineNumber) && !isEnd; x++) {
				content.append("<tr>");
			
				for (y = 0; y < eachColumnNumber; y++) {
					setContent(content, rs);
					
					if (!rs.next()) {
						isEnd = true;
						break;
					}
				}
				
				if (isEnd && y < eachColumnNumber - 1) {
					for (; y < eachColumnNumber - 1; y++) {
						content.append("<td>&nbsp;</td>");
					}
				}
				
				content.append("</tr>\n");
			}
		}		
		
		//不足的行数用空行补齐
		for (; x < lineNumber; x++) {
			content.append("<tr>");
			
			//多少列就应该表示多少列，不能用colspan
			for (y = 0; y < eachColumnNumber; y++) {
				content.append(new StringBuffer("<td").append(dataTdList).append(">").append("&nbsp;</td>").toString());
			}
			content.append("</tr>\n");
		}
		
		if (content.length() > 0 && !StringTools.isBlankStr(more)) {
			if (!StringTools.isBlankStr(title)) {
				content.insert(0,new StringBuffer("<tr><td")
				    .append(getMainCssStyle())
				    .append((eachColumnNumber > 1 ? new StringBuffer(" colspan=\"").append(eachColumnNumber).append("\"").toString() : ""))
				    .append("><table width=\"100%\" height=\"100%\" cellpadding=\"0\"")
				    .append(" cellspacing=\"0\"><tr><td noWrap width=\"60%\" class=\"title\">")
				    .append(getTitleHtml()).append("</td><td noWrap align=\"right\">")
				    .append((morePos == 1 ? new StringBuffer("<a href=\"").append(getMoreString())
				    		.append("\"").append(moreTarget).append(" class=\"more\">")
				    		.append(moreText).append("</a>").toString() : "&nbsp;"))
				    .append("</td></tr></table>").append("</td></tr>\n").toString());
			}
			
			if (morePos == 0) {
				content.append(new StringBuffer("<tr><td align=\"right\"")
					.append((eachColumnNumber > 1 ? new StringBuffer(" colspan=\"").append(eachColumnNumber).append("\"").toString() : ""))
					.append("><a href=\"").append(getMoreString())
			    	.append("\"").append(moreTarget).append(" class=\"more\">")
			    	.append(moreText).append("</a>&nbsp</td></tr>\n").toString());
			}
		} else if (content.length() > 0 && !StringTools.isBlankStr(title)) {
			content.insert(0,new StringBuffer("<tr><td")
					.append(getMainCssStyle())
					.append((eachColumnNumber > 1 ? new StringBuffer(" colspan=\"").append(eachColumnNumber).append("\"").toString() : ""))
					.append(">")
					.append(getTitleHtml()).append("</td></tr>\n").toString());
		}
		
		if (request != null && content.length() > 0 && !StringTools.isBlankStr(queryField)) {
			content.append(new StringBuffer("<tr><td")
				.append((eachColumnNumber > 1 ? new StringBuffer(" colspan=\"").append(eachColumnNumber).append("\"").toString() : ""))
				.append(">").append(pagination.getPageListHtml(request,null)).append("</td></tr>\n").toString());
		}
		
		content.insert(0, new StringBuffer("<table").append(getListAreaHtml(1,_width)).append(getCssStyle()).append(">\n").toString()).append("</table>");
		
		return content;
	}
	
	private String limitCharsNumber(String chars) {
		int count = 0;
		int m = 0;
		int len = 0;
		String content = null;
		
		if (chars == null) {
			return null;
		}
		
		//每个西文单位相当于换算为一个字，中文相当于换算为两个字，表格以字数进行表达
		if (intLimitLineChars != -1 && (chars.length() * 2) >= intLimitLineChars) {
			len = chars.length();
			
			for (; m < len; m++) {
				count += (isChinese(chars.substring(m, m+1)) ? 2 : 1);
				if (count < intLimitLineChars) {
					continue;
				} else if (count > intLimitLineChars) {
					count--;      //如果正好凑齐，退了一位，则包不显示更多标志符...
				}
				break;
			}
			if (m == len - 1) {
				m++;
			}
			content = (m < len ? new StringBuffer(chars.substring(0,m+1)).append("...").toString() : chars);
			return StringTools.toHtmlString(content);
		}
		return StringTools.toHtmlString(chars);
	}
	
	private String getListAreaHtml(int listMethod,int _width) {
		String width = null;
		String height = null;
		
		if (listStyle != null && listStyle.length >= 4 && isInteger(listStyle[3],0)) {
			if (listMethod == 0) {
				width = new StringBuffer("width:").append(listStyle[3]).append("px;").toString();
			} else if (listMethod == 1) {
				width = new StringBuffer(" width=\"").append(listStyle[3]).append("\"").toString();
			}
		} else if (listMethod == 1) {
			if (_width == 0) {
				width = " width=\"100%\"";
			} else {
				width = new StringBuffer(" width=\"").append(_width).append("%\"").toString();
			}
		}
	
		if (listStyle != null && listStyle.length >= 5 && isInteger(listStyle[4],0)) {
			if (listMethod == 0) {
				height = new StringBuffer("height:").append(listStyle[4]).append("px;").toString();
			} else if (listMethod == 1) {
				height = new StringBuffer(" height=\"").append(listStyle[4]).append("\"").toString();
			}
		}
		if (width == null) {
			width = "";
		}
		if (height == null) {
			height = "";
		}
		if (listMethod == 0) {
			if (!StringTools.isBlankStr(new StringBuffer(width).append(height).toString())) {
				return new StringBuffer(" style=\"").append(width).append(height).append("\"").toString();
			}
		} else if (listMethod == 1) {
			if (!StringTools.isBlankStr(new StringBuffer(width).append(height).toString())) {
				return new StringBuffer(width).append(height).toString();
			} 
		}
		
		return "";
	}

	private String getTitleHtml() {
		if (!StringTools.isBlankStr(title)) {
			if (Pattern.matches(".+\\.((gif)|(jpg)|(png)|(bmp))", title.toLowerCase()) && 
					!Pattern.matches(".*<img.*", title.toLowerCase())) {
				return new StringBuffer("<img src=\"").append(title).append("\" border=\"0\">").toString();
			} else {
				return title;
			}
		}
		return "";
	}
	//显示单个连接标题
	private String getListTitleHtml(ResultSet rs) throws Exception {
		String url = null;
		int index;
		String tempTitle = getValue(1,rs);
		if (showContnetMethod > SHOW_NOT_SETTING) {
			if (showContnetMethod == SHOW_FROM_FIELD) {
			 	index = rs.findColumn(showPageField);
			 	url = getValue(index,rs);
			 	return new StringBuffer("<a href=\"")
			 		.append(StringTools.toHtmlElementValue(url))
			 		.append("\"").append(showTarget).append(dataListStyle)
			 		.append(" title=\"").append(StringTools.toHtmlElementValue(tempTitle))
			 		.append("\">").append(limitCharsNumber(StringTools.ifNull(tempTitle))).append("</a>").toString();
			} else {
				//参数为<$参数名$>格式，用当前记录的字段值替换
				url = StringTools.ifNull(parameter);
				
				if (callParamFromField != null) {
					for (int j = 0; j < callParamFromField.length; j++) {
						index = rs.findColumn(callParamFromField[j]);
						url = url.replaceFirst(new StringBuffer("<\\$").append(callParamFromField[j]).append("\\$>").toString()
								,Matcher.quoteReplacement(StringTools.toHtmlElementValue(getValue(index,rs))));
					}
				}
				
				url = new StringBuffer("<a href=\"")
				.append(showPage)
				.append((url.length() > 0 ? new StringBuffer(((showPage.indexOf("?") != -1) ? "&" : "?")).append(url).toString() : ""))
				.append("\"").append(showTarget).append(dataListStyle)
				.append(" title=\"").append(StringTools.toHtmlElementValue(tempTitle))
				.append("\">").append(limitCharsNumber(StringTools.ifNull(tempTitle))).append("</a>").toString();
			}
			return url;
		}
		
		return new StringBuffer("<span title=\"").append(StringTools.toHtmlElementValue(tempTitle)).append("\"").append(dataListStyle)
			.append(">").append(limitCharsNumber(StringTools.ifNull(tempTitle))).append("</span>").toString();
	}
	
	private String getListIcon() {
		return listIcon;
	}
	
	private void setListIcon() {
		if (!StringTools.isBlankStr(listIcon) && !Pattern.matches(".*<img.*", listIcon.toLowerCase())){
			listIcon = new StringBuffer("<img src=\"").append(listIcon).append("\" border =\"0\">&nbsp;").toString();
		} else if (listIcon == null) {
			listIcon = "";
		}
	}
	
	private String getSelectSql(String id) {
		StringBuffer sqlBuf = new StringBuffer();
	
		sqlBuf.append(new StringBuffer("select ").append(fieldList)
			.append(StringTools.isBlankStr(paramField) ? "" : new StringBuffer(",").append(paramField).toString())
			.append(StringTools.isBlankStr(showPageField) ? "" : new StringBuffer(",").append(showPageField).toString())
			.append(" from ").append(tableName).append(" a").toString());
		
		if (!StringTools.isBlankStr(filter)) {
			sqlBuf.append(new StringBuffer(" where ").append(filter).toString());
		}
	
		if (id != null) {
			if (sqlBuf.indexOf(" where ") != -1) {
				sqlBuf.append(new StringBuffer(" and ").append(areaField).append("=").append(id).toString());
			} else {
				sqlBuf.append(new StringBuffer(" where ").append(areaField).append("=").append(id).toString());
			}
		}
		return sqlBuf.toString();
	}
	
	private String getSelectSql1(String id) {
		StringBuffer sqlBuf = new StringBuffer();
		int index;
		
		sqlBuf.append(new StringBuffer("select ").append(fieldList)
			.append(StringTools.isBlankStr(paramField) ? "" : new StringBuffer(",").append(paramField).toString())
			.append(StringTools.isBlankStr(showPageField) ? "" : new StringBuffer(",").append(showPageField).toString())
			.append(" from ").append(tableName).append(" a").toString());
		
		if (!StringTools.isBlankStr(filter)) {
			sqlBuf.append(new StringBuffer(" where ").append(filter).toString());
		}
	
		if (id != null) {
			if (sqlBuf.indexOf(" where ") != -1) {
				sqlBuf.append(new StringBuffer(" and ").append(areaField).append("=").append(id).toString());
			} else {
				sqlBuf.append(new StringBuffer(" where ").append(areaField).append("=").append(id).toString());
			}
		}
		
		if (!StringTools.isBlankStr(sortField)) {
			sqlBuf.append(new StringBuffer(" order by ").append(sortField).toString());
		}
		
		if (listStyle != null && !StringTools.isBlankStr(listStyle[0]) && isInteger(listStyle[0])) {
	 		lineNumber = Integer.parseInt(listStyle[0], 10);
	 	}
	 	
	 	if (listStyle != null && listStyle.length > 1 && !StringTools.isBlankStr(listStyle[1]) && isInteger(listStyle[1])) {
	 		eachColumnNumber = Integer.parseInt(listStyle[1], 10);
	 	}
	 	
	 	//限制返回的记录数
		if (dbType.equals("oracle")) {
			index = sqlBuf.indexOf(" from ");
			
			if (StringTools.isBlankStr(sortField)) {
				sqlBuf.insert(index, ",rowNum as num");
				sqlBuf.insert(0, "select b.* from (").append(new StringBuffer(") b where b.num<=")
					.append(lineNumber * eachColumnNumber).toString());
			} else {
				sqlBuf.insert(0,"select x.*,rowNum as num from (").append(") x");
				sqlBuf.insert(0,"select b.* from (").append(new StringBuffer(") b where b.num<=")
					.append(lineNumber * eachColumnNumber).toString());
			}
		} else {
			sqlBuf.append(new StringBuffer(" limit 0,").append(lineNumber * eachColumnNumber).toString());
		}
		
		return sqlBuf.toString();
	}
	
	//返回滚动条代码
	private String getMarquee() {
		String[] scroll = null;	    
	    
		StringBuffer marQuee = new StringBuffer(
				      "<Marquee onmouseover=\"this.stop()\" onmouseout=\"this.start()\"");
		StringBuffer style = new StringBuffer();
		
		if (!StringTools.isBlankStr(scrollParam)) {
			scroll = scrollParam.split(",");
			
			for (int m = 0; m < scroll.length; m++) {
				switch (m) {
					//滚动方式 left right up down
					case 0 :
						if (!StringTools.isBlankStr(scroll[m])) {
							marQuee.append(new StringBuffer(" direction=\"").append(scroll[m]).append("\"").toString());
						}
						break;
					//滚动速度
					case 1 :
						if (!StringTools.isBlankStr(scroll[m])) {
							marQuee.append(new StringBuffer(" scrollDelay=\"").append(scroll[m]).append("\"").toString());
						}
						break;
					//宽度
					case 2 :
						if (!StringTools.isBlankStr(scroll[m]) && isInteger(scroll[m],0)) {
							marQuee.append(new StringBuffer(" width=\"").append(scroll[m]).append("\"").toString());
						}
						break;
					//高度
					case 3 :
						if (!StringTools.isBlankStr(scroll[m]) && isInteger(scroll[m],0)) {
							marQuee.append(new StringBuffer(" height=\"").append(scroll[m]).append("\"").toString());
						}
						break;
					//边框宽度
					case 4 :
						if (!StringTools.isBlankStr(scroll[m]) && isInteger(scroll[m])) {
							style.append(new StringBuffer("border-width:").append(scroll[m]).append("px;border-style:solid;").toString());
						}
						break;
					//边框颜色
					case 5 :
						if (!StringTools.isBlankStr(scroll[m])) {
							style.append(new StringBuffer("border-color:").append(scroll[m]).append(";").toString());
						}
						break;
					//字体颜色
					case 6 :
						if (!StringTools.isBlankStr(scroll[m])) {
							style.append(new StringBuffer("color:").append(scroll[m]).append(";").toString());
						}
						break;
					//背景颜色
					case 7 :
						if (!StringTools.isBlankStr(scroll[m])) {
							style.append(new StringBuffer(" background-color:").append(scroll[m]).append(";").toString());
						}
						break;
					default:
			    }
			}	    
			if (style.length() > 0) {
				style.insert(0, " style=\"").append("\"");
			}
		}	
		
		return marQuee.append(style).append(">").toString();
	}
	
	public String getOtherScriptCode() {
		if (!StringTools.isBlankStr(pagePara)) {
			return pagination.getScript();
		}
		
		return "";
	}
	
	private boolean isChinese(String str) {
		return Pattern.matches("[^\u0000-\u00ff]", str);
	}
	
	private boolean isInteger(String strNumber) {
		return Pattern.matches("^\\d+$", strNumber);
	}
	
	private boolean isInteger(String strNumber,int method) {
		return (method == -1 ? Pattern.matches("^-?\\d+\\%*$", strNumber) : Pattern.matches("^\\d+\\%*$", strNumber));
	}
}
