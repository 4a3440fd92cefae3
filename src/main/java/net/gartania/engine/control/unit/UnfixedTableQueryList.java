/*
 * Renders one UnFixedTable component as an editable HTML grid with a variable number of rows,
 * built from a query result: one row of form controls per record, plus empty rows up to a minimum
 * count. doQueryByNormal is the entry point. It runs the query through the UserDataManager or uses
 * an empty result, can run an I_TemplateAction loaded by class name, and then renders. Rendering
 * uses either a built-in table layout or a compiled DataListHtmlUnit template, chosen by unitId.
 * For servlet requests, both renderers first call validFieldPermission, which fills the shared
 * elements, systemField and per-field rights that the row writers read. Select boxes add calls to
 * immediateScript, which getImmediateScript returns afterwards; setListObjectPara and
 * setDataManager must be called before the query.
 */
package net.gartania.engine.control.unit;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.ListObject;
import net.gartania.engine.ListObjectBean;
import net.gartania.engine.ListObjectPara;
import net.gartania.engine.ListResult;
import net.gartania.engine.TableObject;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.I_TemplateAction;
import net.gartania.engine.common.MessageObject;
import net.gartania.engine.common.SystemCodeParser;
import net.gartania.engine.common.TemplateContext;
import net.gartania.engine.common.Tools;
import net.gartania.engine.control.UnFixedTable;
import net.gartania.engine.manager.UserDataManager;
import net.gartania.engine.node.DataListHtmlUnit;
import net.gartania.engine.node.NodeUnit;
import net.gartania.engine.node.context.QueryListContext;
import net.sylaria.common.I_DbConstant;
import net.sylaria.common.I_PermissionAccess;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.PermissionValid;
import net.sylaria.util.StringTools;

public class UnfixedTableQueryList {
	
	/**
	 * Last cell of each row in the built-in layout: an add-row button and a delete-row button.
	 * They call the client-side functions insertNewRow and deleteRow.
	 */
	private final static String deleteHTML =  "<img style=\"cursor:pointer\" title=\"增行\" onclick=\"insertNewRow(this)\" src=\"simg/add.gif\"><img style=\"cursor:pointer;position:relative; left:3px\" title=\"删除\" onclick=\"deleteRow(this)\" src=\"simg/del.gif\">";
	
	// 数据管理器
	private UserDataManager udm = null;
	
	/**
	 * Field definitions, taken from listObjectPara in setListObjectPara. Index j here matches
	 * index j in style, elements and each result row.
	 */
	ListObject listObject = null;
	ListObjectPara listObjectPara = null;
	
	private String name = null;
	/**
	 * Id of a cached DataListHtmlUnit template. The default of -1 selects the built-in table
	 * layout instead of the template.
	 */
	private int unitId = -1;
	
	/**
	 * List field id of the sequence column. A style whose getListFieldId equals this value gets
	 * controls named "<component>_SeqField" and not one named after its alias.
	 */
	private int sequenceId = -1;
	
	private UnFixedTable component = null;
	/**
	 * Lower bound on rendered rows. With 2 result rows and a limit of 5, rows 3 to 5 are rendered
	 * as empty controls with no values.
	 */
	private int minimumRow = 0;
	
	private StringBuffer tailHtml = new StringBuffer();
	/**
	 * Copied from the component. When true, the built-in layout wraps the rows in outer and inner
	 * tables and writes a header row.
	 */
	private boolean isShowColumnName = false;
	/**
	 * One display style per field, indexed like listObject. validFieldPermission can lower a
	 * field's control type to 0 when the link right is missing.
	 */
	private ControlStyle[] style = null;
	
	//每个字段的控件名称[0]及代码选择器代码[1]
	private String[][] elements = null;
	
	/**
	 * Fully qualified name of an I_TemplateAction, created by reflection after the query. Null
	 * skips this step.
	 */
	private String afterActionClass = null;
	
    /**
     * 构造函数
     *
     * @param request HttpServletRequest
     * @param component UnFixedTable 不定长表格组件
     * @param style ControlStyle[] 表格中每个显示字段的显示方式(check,texbox...codeitem)
     */
    public UnfixedTableQueryList(HttpServletRequest request, UnFixedTable component, ControlStyle[] style) {
    	// The request parameter is not read here. Only the component and the style array are kept.
    	this.name = component.getComponentName();
    	
    	this.component = component;
    	this.isShowColumnName = component.isShowColumnName();
    	this.style = style;
    }
    
    
    public void setAfterActionClass(String afterActionClass) {
    	this.afterActionClass = afterActionClass;
    }
    
    public void setSequenceId(int sequenceId) {
    	this.sequenceId = sequenceId;
    }
    
    public void setUnitId(int unitId) {
    	this.unitId = unitId;
    }

    /**
     * 获取尾页显示的Html代码
     *
     * @return StringBuffer 尾页显示的Html代码
     */
    public StringBuffer getTailHtml() {
        return tailHtml;
    }

    //强制显示限制的记录数,如果小于实查处的记录数时,会以实查出的记录数为准
    public void setLimitRows(int limitRows) {
        minimumRow = limitRows;
    }

    public void setListObjectPara(ListObjectPara listObjectPara) {
    	this.listObjectPara = listObjectPara;    	
    	// listObject is derived from the para at this point, so this must run before
    	// doQueryByNormal or any rendering. A null para throws here.
    	this.listObject = this.listObjectPara.getListObject();
    }

    /**
     * 设置用户数据管理器
     *
     * @param udm UserDataManager
     */
    public void setDataManager(UserDataManager udm) {
        // Supplies the query, the database connection for access expressions, and the code item
        // lists. A query with edit type 1 needs this set first.
        this.udm = udm;
    }
    

    /**
     * 处理来自客户端的指以,实现不定长表格的查询功能
     * 可能会发生什么:
     * 1.执行数据查询
     * 2.执行后续动作
     * 3.生成查询结果Html代码
     *
     * @param request I_ValuesObject
     * @return MessageObject
     */
    public MessageObject doQueryByNormal(I_ValuesObject request) {
        MessageObject mo = new MessageObject();
        ListResult listResult = null;
        
        try {
        	
            // Edit type 1 runs the real query. Any other value renders an empty result, so only
            // padding rows and link fields appear.
            int editType = component.getTemplatePara().getEditType();
            QueryListContext context = null;
            //编辑模式为1时执行数据查询,否则使用空结果集
            if(editType == 1) {
            	
                context = new QueryListContext(listObject, request, component.getTemplatePara());
                
                // The query runs before the new context is attached to listObjectPara; in the
                // other branch no query runs at all.
                listResult = udm.makeQuery(listObjectPara);
                listObjectPara.setContext(context);
                
                context.setListResult(listResult);
            } else {
            	// An empty result keeps rendering uniform. Both renderers then see a length of 0
            	// and fall back to minimumRow and to the master/detail hidden fields.
            	listResult = new ListResult();
            	context = new QueryListContext(listObject, request, component.getTemplatePara());
            	
                listObjectPara.setContext(context);
                context.setListResult(listResult);
            }
            
            //后续动作(真实参数话在后续类中)
            if(afterActionClass != null && request.getType() == I_ValuesObject.TYPE_REQUEST) {
            	
    			// The action class needs a public no-argument constructor. A bad name or a failed
    			// cast goes to the outer catch, so the grid is not rendered.
    			I_TemplateAction _action = (I_TemplateAction) Class.forName(afterActionClass).newInstance();
    			
    			TemplateContext _context = null;
    			// The cast holds only because the condition limits this block to TYPE_REQUEST
    			// values, whose value object is the servlet request.
    			HttpServletRequest req = (HttpServletRequest) request.getValueObject();
    			//构造模板上下文
    			_context = new TemplateContext(req, null, req.getSession().getServletContext(), component.getTemplatePara());
    			// The action shares the manager's connection, the result and the para. Changes it
    			// makes to listResult appear in the rendered grid.
    			_context.setConn(udm.getConnection());
    			_context.setListResult(listResult);
    			_context.setListObjectPara(listObjectPara);
    			_action.execute(_context);
            }

            try {
            	//查询显示(报表单元)
                if(unitId == -1) {
                    // A unitId of -1 selects the built-in layout. Any other id renders through the
                    // cached template with that id.
                    mo.setMessage(showQueryResult(request, listResult).toString());
                } else {
                    mo.setMessage(showQueryResultByUnit(request, listResult).toString());
                }
            } catch (Exception ex1) {
                ex1.printStackTrace();
                // Render failures are caught separately from query and action failures, but both
                // report the same way: code -1 and the exception message. That message may be
                // null.
                mo.setCode( -1);
                mo.setMessage(ex1.getMessage());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            mo.setCode( -1);
            mo.setMessage(ex.getMessage());
        }

        return mo;
    }
    
    private String getSelectOption(ArrayList list, boolean isSaveCode) {
    	// Each list entry is a String array of code at index 0 and label at index 1. The label is
    	// always the visible text.
    	StringBuffer options = new StringBuffer();
    	
    	if(list != null && list.size() > 0) {
            for(int i=0; i<list.size(); i++) {
            	String[] temp = (String[]) list.get(i);
            	
            	options.append("<option value=\"");
            	// With isSaveCode the option value is the code. Otherwise it is the label. For the
            	// entry {"01","Sales"} the two results are value="01" and value="Sales".
            	if(isSaveCode == true) {
            		options.append(temp[0]);
            	} else {
            		options.append(temp[1]);
            	}
            	
            	options.append("\">").append(temp[1]).append("</option>");
            }
    	}
    	
    	// A bare leading option gives every select an empty first choice. A null or empty list
    	// therefore yields just "<option>".
    	options.insert(0,"<option>");
    	
    	return options.toString();
    }
    
    /**
     * Column indexes of system fields and of the sequence field, in field order.
     * validFieldPermission fills it, and getQueryStringValues reads it to build attachment links.
     */
    private int[] systemField = null;
    /**
     * Runs before any rows are written. It names each field's control, applies the view and link
     * rights to listObjectPara and style, and prepares the code item markup in elements[j][1]. It
     * also collects systemField. Code lists are fetched at most once per code item key for each
     * call.
     */
    private void validFieldPermission(HttpServletRequest request) {
    	//权限标志位
    	int[] rightBit = new int[listObject.length()];
    	
    	// elements[j][0] is the control name. elements[j][1] holds select options, or selector
    	// attributes that end with ">", and stays null for fields without a code item.
    	elements = new String[listObject.length()][2];
    	//代码项缓存哈希表
    	HashMap tempCode = new HashMap();
		// Collects ",j" for each system or sequence field. A field that is both is added twice.
		StringBuffer buf = new StringBuffer();
    	
        Connection conn = null;
        
        // Without a data manager the access expressions are evaluated with a null connection.
        if(udm != null) {
            conn = this.udm.getConnection();
        }
    	
    	//验证访问权限(角色)
        for (int j = 0; j < listObject.length(); j++) { 
        	// System fields are written only as hidden inputs, but they still get a control name
        	// below.
        	if(style[j].isSystemField() == true) {
        		buf.append(",").append(j);
        	}
        	
            //命名模式: 组件名称_[表别名_]字段名称,如果是序列字段，则为 组件名称_SeqField
        	elements[j][0] = new StringBuffer(String.valueOf(name)).append("_").toString();
            // Names take the form "<component>_<alias with dots as underscores>". Component "grid"
            // and alias "t.code" give "grid_t_code", and the sequence field gives "grid_SeqField".
            if(sequenceId == style[j].getListFieldId()) {
            	elements[j][0] = new StringBuffer(elements[j][0]).append("SeqField").toString();
        		buf.append(",").append(j);
            } else {
            	elements[j][0] = new StringBuffer(elements[j][0]).append(listObject.get(j).getFieldAlias().replace('.', '_')).toString();            	
            }
            
    		// Bit 1 is the view right and bit 2 is the link right, so 3 grants both.
    		rightBit[j] = 3;
            //是否允许访问当前字段
        	if (listObject.get(j).isViewAccessByRole() && !Tools.isAccessByExpression(listObject.get(j), request, 1, conn)) {
        		// A failed view expression clears every right and skips the rest of this field's
        		// setup: no right bit is pushed to the para and no code item markup is built.
        		rightBit[j] = 0;
        	} else {
        		//是否允许对当前字段点击进行连接跳转
        		if (listObject.get(j).isLinkAccessByRole() && !Tools.isAccessByExpression(listObject.get(j), request, 2, conn)) {
        			// The XOR clears bit 2, leaving 1, which is view without link. This is safe
        			// only because bit 2 is known to be set at this point.
        			rightBit[j] ^= 2;
        		}
        		
        		//权限访问控制
                listObjectPara.get(j).setRightBit(rightBit[j]);
                
                // Without the link right the field falls back to control type 0, which shows the
                // value as text and not as an editable control.
                if((rightBit[j] & 2) != 2) {//是否有link权限
               		style[j].setControlType(0);
                }
            	
                if(style[j].isCodeItem()) {
                	// tempCode is keyed by the raw code item string. Fields that share a selector
                	// reuse one fetched list, including a null result.
                	ArrayList list = (ArrayList) tempCode.get(style[j].getCodeItem());
            		
                	if(list == null) {
                        if(style[j].isSystemCodeItem()) {
                        	// System code items come from the permission object. All others are
                        	// fetched through the data manager by alias.
                        	list = getCustomCodeItems(style[j].getCodeItem());
                        } else {
                        	//支持动态带参数的代码选择器
                        	String _alias = style[j].getCodeItem();
                        	// An alias such as "dept#org" is split at "#". The part after it is
                        	// looked up in the template context, so with org="01" the alias
                        	// becomes "dept01".
                        	int pos = -1;
                        	if((pos = _alias.indexOf("#")) != -1) {
                        		TemplateContext context = component.getTemplatePara().getContext();
                        		String v = null;
                        		try {
                        			// Failures in the lookup are swallowed. The alias then becomes
                        			// the part before "#" alone, as it also does when the value is
                        			// null.
                        			v = (String) context.get(_alias.substring(pos + 1));
                        		} catch (Exception e) {
                        			
                        		}
                        		// This uses the first "#" only. Everything after it is taken as
                        		// one context key.
                        		_alias = _alias.substring(0, pos);
                        		if(v != null) {
                        			_alias = new StringBuffer(_alias).append(v).toString(); 
                        		}
                        	}
                            list = udm.getCodeItems(_alias);
                        }
                        
                    	// The list is cached under the original string, "#" suffix included, not
                    	// under the resolved alias.
                    	tempCode.put(style[j].getCodeItem(), list);
                	}
                    
                    //构造解析到JavaScript的代码选择器
                    if(style[j].getControlType() == 9) {
                    	// For selects, the option value is the code when the list field is a code
                    	// item. Otherwise it is the label, and that choice decides what the form
                    	// posts.
                    	this.elements[j][1] = getSelectOption(list, listObject.get(j).isCodeItem());
                    } else if(style[j].getControlType() == 3) {
                        if(style[j].isSystemCodeItem()) {
                        	
                        	SystemCodeParser scp = new SystemCodeParser();
                            // The first five characters of the code item are dropped before
                            // parsing. "this.previousSibling" is passed as the target element
                            // expression.
                            Object[] temp = scp.getSystemCodeSelector(style[j].getCodeItem().substring(5), "this.previousSibling");
                            elements[j][1] = (String) temp[1];
                            // temp[0] tells where the ">" closing the input tag goes. When it is
                            // true the parser output is attributes and ">" follows; otherwise ">"
                            // goes first and the output follows the tag.
                            if(((Boolean)temp[0]).booleanValue() == true) {
                            	elements[j][1] = new StringBuffer(String.valueOf(elements[j][1])).append(">").toString();
                            } else {
                            	elements[j][1] = new StringBuffer(">").append(elements[j][1]).toString();
                            }
                        } else {
                        	// Plain code items on text boxes get focus and keyup handlers that
                        	// drive a client-side lookup. The click handler stops the event from
                        	// bubbling.
                        	elements[j][1] = new StringBuffer(" onfocus=\"setUnfixAssis('").append(style[j].getCodeItem()).append("', this)\" onkeyup=\"getUnfixAssis('")
                        		.append(style[j].getCodeItem()).append("',this)\" onclick=\"event.cancelBubble=true;\">").toString();
                        }
                    }
                }
        	}
        }
        // Strips the leading comma and splits. A buffer of ",0,3" becomes {"0","3"}, and an empty
        // buffer gives no indexes.
        String ids[] = buf.length() == 0 ? new String[0] : buf.delete(0,1).toString().split(",");
        this.systemField = new int[ids.length];
        for(int i=0; i<ids.length; i++) {
        	// The radix is explicit so that indexes are always read as decimal.
        	systemField[i] = Integer.parseInt(ids[i], 10);
        }
    	
    }
    
    //系统定制代码项
    private ArrayList getCustomCodeItems(String alias) {
    	// Resolves a system code item through the shared permission object. It returns rows shaped
    	// like those from getCodeItems, or null.
    	I_PermissionAccess access = PermissionValid.getPermissionObject();
    	
    	// The alias passed here is without its first five characters, as in the select path.
    	Object o = access.parseSystemCode(alias.substring(5));
		// An ArrayList result is returned as it is and not copied.
		if(o instanceof ArrayList) {
		  return (ArrayList)o;
		} else if(o instanceof String[][]) {
			// Each row of a String[][] result becomes one list entry. This gives the same {code,
			// label} shape that getSelectOption expects.
			ArrayList list = new ArrayList();
			String[][] temp = (String[][]) o;
			for(int i=0; i<temp.length; i++) {
			  list.add(temp[i]);
			}
			return list;
		} else {
			return null;
		}
    }
    
    private StringBuffer showQueryResultByUnit(I_ValuesObject request, ListResult listResult) throws Exception {

        // The template comes precompiled from the shared ObjectCache. Its first, loop and last
        // token lists frame the output, with the loop list repeated once per row.
        ObjectCache cache = ObjectCache.getInstance();
        // The cast assumes the unit cached under this id is a data list unit.
        DataListHtmlUnit dh = (DataListHtmlUnit) cache.getHtmlUnit(unitId);
        
        ArrayList _list = null;

        int pageNo = 1;
        // 表单对象类型
        int formControl = 0;
        
        StringBuffer content = new StringBuffer();
        
        StringBuffer hiddenControls = new StringBuffer();
        
        StringBuffer systemFieldBuf = new StringBuffer();
        
        
        // Missing or uncompiled units produce an inline red error message and not an exception, so
        // doQueryByNormal still returns code 0.
        if (dh == null) {
        	content.append("<font color=\"red\">ERROR: 不定长数据编辑处理设置的数据列表单元不存在</font>");
            return content;
        }

        if (dh.getState() == 0) {
        	content.append("<font color=\"red\">ERROR: 数据列表单元[<b>").append(dh.getUnitName()).append("</b>,").append("ID:").append(dh.getId()).append("]未编译</font>");
            return content;
        }

        //第一次分隔符
        if (dh.getFirstToken() != null) {
        	// In the first and last token lists, only type 0 (literal HTML) and type 6 (variable)
        	// produce output. Other token types are skipped.
        	_list = dh.getFirstToken();
        	for (int x = 0; x < _list.size(); x++) {
        		NodeUnit nu = (NodeUnit) _list.get(x);
        		if (nu.getType() == 0) {
        			content.append(nu.getValue());
        		} else if (nu.getType() == 6) {
        			content.append(getVariableValue(nu.getValue()));
        		}
        	}
        }
        
        // The row count is the larger of the result length and minimumRow: 3 results and a limit
        // of 5 give 5 rows, while 7 results and a limit of 5 give 7.
        int m = listResult.length();
        if (listResult.length() < minimumRow) {
            m = minimumRow;
        }

        // validFieldPermission runs only for servlet-backed requests. The row writers read the
        // elements and systemField it builds.
        if(request.getType() == I_ValuesObject.TYPE_REQUEST) {
        	validFieldPermission((HttpServletRequest)request.getValueObject());
        }
        int y = 0;
        // Rows with i at or beyond the result length are padding rows. The writers check this
        // themselves and leave out values.
        for (int i = 0; i < m; i++) {
            // 循环分隔符
            if (dh.getLoopToken() != null) {
            	// y walks the fields in order as type 4 tokens consume them. It restarts for every
            	// row.
            	y = 0;
            	_list = dh.getLoopToken();
                hiddenControls.setLength(0);
                // Hidden non-system fields of this row are gathered first, so they can go before
                // the first data column.
                doWithHiddenControl(listResult, i, hiddenControls);
            	for (int x = 0; x < _list.size(); x++) {
            		NodeUnit nu = (NodeUnit) _list.get(x);
            		
            		switch(nu.getType()) {
                            // Html代码
                            case 0:
                                content.append(nu.getValue());
                            	break;
                            // 数据列
                            case 4:
                                // 处理第一数据列
                                if(y == 0) {
            			            // The row's hidden inputs are written just before the first
            			            // visible data column, which keeps them inside that cell.
            			            content.append(hiddenControls);
                                }
                                // Data markers beyond the last field produce a blank and do not
                                // advance y.
                                if(y >= listObject.length()) {
                                	content.append("&nbsp;");
                            	break;
                                }
                                //权限判断
                                if (!listObjectPara.get(y).isHaveViewRight()){
                                	// A field without the view right uses up the marker with a
                                	// blank, keeping later fields aligned with the template
                                	// columns.
                                	content.append("&nbsp;");
                        			y++;
                            	break;
                                }
                                formControl = style[y].getControlType();
                                
                                //显示数据在表单控件中
                                showDataRow(listResult, i, y, content, systemFieldBuf, formControl);
                                
                                // System and hidden fields produce nothing visible. Stepping x
                                // back replays the same marker for the next field, so these fields
                                // take no template column.
                                if(style[y].isSystemField() || formControl == 4) {
                                	// 系统字段及隐藏域不在此处输出,该数据列标记留给下一字段
                                	x = x - 1;
                                }
                                y = y + 1;
                                break;
                            // 界面标签
                            case 6:
                                // "v_no" writes the 1-based row number in a span. "v_unfix_delete"
                                // writes the same add and delete buttons as deleteHTML. Other
                                // names resolve through getVariableValue.
                                if (nu.getValue().equalsIgnoreCase("v_no")) {
                                	content.append("<span id=\"").append(name).append("_").append("Sequence").append("\">").append(i + 1).append("</span>");
                            	break;
                                } else if (nu.getValue().equalsIgnoreCase("v_unfix_delete")) {
                                	content.append("<img style=\"cursor:pointer\" title=\"增行\" onclick=\"insertNewRow(this)\" src=\"simg/add.gif\"><img style=\"cursor:pointer;position:relative; left:3px\" title=\"删除\" onclick=\"deleteRow(this)\" src=\"simg/del.gif\">");
                            	break;
                                } else {
                                	content.append(getVariableValue(nu.getValue()));
                            	break;
                                }
                            // Type 100 tokens are copied through unchanged, like literal HTML.
                            case 100:
                                content.append(nu.getValue());
                            	break;
            		}
            	}
            } // endif
        } // end for(int i=0;i&lt;m;i++)

        // 最后一部分的分隔符
        if (dh.getLastToken() != null) {
            // This closes the template after all rows. It follows the same token rules as the
            // first list.
            _list = dh.getLastToken();
            for (int x = 0; x < _list.size(); x++) {
                NodeUnit nu = (NodeUnit) _list.get(x);
                if (nu.getType() == 0) {
                	content.append(nu.getValue());
                } else if (nu.getType() == 6) {
                	content.append(getVariableValue(nu.getValue()));
                }
            }
        }
        
        // 当前无数据时候,将主从表关联字段补充进去
        if(listResult.length() == 0) {
            // With no result rows, no row 0 exists to carry the system field values. They are
            // filled in here from the component's table values.
            for (int x = 0; x < style.length; x++) {
              if(style[x].isSystemField() == true) {
              	  // This reads elements, which exists only if validFieldPermission ran for this
              	  // request.
              	  content.append("<input type=\"hidden\" name=\"").append(elements[x][0]).append("\"").append(" value=\"").append(getFieldValue(listObject.get(x).getFieldAlias())).append("\">");
             }
            }
        }
        
        // 生成系统隐藏控件(内置功能)
        content.append(getdDeleteField(systemFieldBuf));
        
        // The DeleteRow field and the row-0 system field inputs are appended last here. The
        // built-in layout writes them before the master/detail fields.
        return content;
    }
    
    private void doWithHiddenControl(ListResult listResult, int i, StringBuffer hiddenControls) {
    	// Padding rows get inputs without a value attribute.
    	boolean isIncValue = i < listResult.length();
    	for(int j=0; j<style.length; j++) {
    		// Hidden system fields are left out here because showDataRow writes them once, from
    		// row 0 only.
    		if(style[j].getControlType() == 4 && !style[j].isSystemField()) {
    			hiddenControls.append("<input type=\"hidden\" name=\"").append(name).append("_");
                // Naming matches elements[j][0] built in validFieldPermission, including the
                // SeqField case.
                if(sequenceId == style[j].getListFieldId()) {
                	hiddenControls.append("SeqField\"");
                } else {
                	hiddenControls.append(listObject.get(j).getFieldAlias().replace('.', '_')).append("\"");
                }
                // Values are escaped for use inside an HTML attribute.
                if(isIncValue) {
            		hiddenControls.append(" value=\"").append(StringTools.toHtmlElementValue(listResult.get(i).get(j).getListFieldValue())).append("\"");
                }
                hiddenControls.append(">");
    		}
    	}
    }
    
    private void showDataRow(ListResult listResult, int i, int j, StringBuffer content, StringBuffer systemFieldBuf, int formControl) {
    	
    	// True only for rows backed by a result record. For padding rows every control is rendered
    	// empty.
    	boolean isIncValue = i < listResult.length();

    	//第一行系统保留字段设置(动态系统字段)
        if(i == 0 && style[j].isSystemField() == true) {
    		// System fields appear once per grid, as hidden inputs in systemFieldBuf taken from
    		// row 0.
    		systemFieldBuf.append("<input type=\"hidden\" name=\"").append(elements[j][0]).append("\"");
        	if(isIncValue) {
        		systemFieldBuf.append(" value=\"").append(StringTools.toHtmlElementValue(listResult.get(i).get(j).getListFieldValue())).append("\"");
        	}
        	systemFieldBuf.append(">");
        }
        
        // 系统字段不直接显示
        if(style[j].isSystemField()) {
        	// System fields never appear in the visible row.
        	return;
        }
        
        if (formControl > 0) {       
        	// Hidden controls were already written by doWithHiddenControl. Returning here prevents
        	// a duplicate input.
        	if (formControl == 4) {
        		return;
        	}
        	// The opening tag from getFormControlType is followed by the name, then per-type
        	// attributes. Each case below closes the tag itself.
        	content.append(getFormControlType(j));
        	content.append(" name=\"").append(elements[j][0]).append("\"");
            switch (formControl) {
                //文本框
                case 3:
                	// Text boxes take the displayed value. For code items, the selector markup in
                	// elements[j][1] both adds the handlers and closes the tag.
                	if (isIncValue) {
                		content.append(" value=\"").append(StringTools.toHtmlElementValue(listResult.get(i).get(j).getListFieldValue())).append("\"");                		
                	}
                    // The selector comes from style's code item flag, but the hidden _code input
                    // below checks listObject's flag.
                    if(style[j].isCodeItem() == true) {
                    	content.append(elements[j][1]);
                    } else {
                    	content.append(">");
                    }
                    break;
                // 附件显示
                case 11:
                	// A file input with a stored value is followed by a link to
                	// showbinarycontent.jsp that names the field alias and the system field key
                	// values of this row.
                	if ( isIncValue && !listResult.get(i).get(j).getListFieldValue().equals("") ){
                		content.append("><span id=\"").append(name).append("_status\"><a href=\"").append("showbinarycontent.jsp?fieldalias=").append(listObject.get(j).getFieldAlias()).append(getQueryStringValues(listResult.get(i))).append("\" target=\"_blank\">显示</a></span>");
                	} else {
                		content.append(">");
                	}
                	break;
                // 下拉框
                case 9:
                	// The select gets the shared option list. The current value is chosen on the
                	// client by the script line added next.
                	content.append(">").append(elements[j][1]).append("</select>");
                	// 缓存动态执行脚本
                	if(isIncValue) {
                		// Adds a call like initUnfixSelect("grid_t_dept",2,"01") for row index 2.
                		// Padding rows add none, so they keep the blank option.
                		immediateScript.append("    initUnfixSelect(\"").append(elements[j][0]).append("\",").append(i).append(",\"");
                		// Code item fields send the stored code, matching the code values that
                		// getSelectOption uses for those fields.
                		if(listObject.get(j).isCodeItem()) {
                			immediateScript.append(StringTools.toJavaScript(listResult.get(i).get(j).getCodeValue()));
                		} else {
                			immediateScript.append(StringTools.toJavaScript(listResult.get(i).get(j).getListFieldValue()));
                		}
                		immediateScript.append("\");").append("\r\n");
                	}
                	break;
                
             // 文本域控件    
             case 10:
            	 // Textarea content goes between the tags, escaped as element text.
            	 content.append(">");
            	 if (isIncValue) {
            		 content.append(StringTools.toHtmlElementValue(listResult.get(i).get(j).getListFieldValue()));                			
            	 }
            	 content.append("</textarea>");
            	 break;
                // 文本框,复选框等
                default:
                    // Default covers checkboxes, radio buttons and other input types, all of which
                    // carry the value in a value attribute.
                    if(isIncValue) {
                    	content.append(" value=\"").append(StringTools.toHtmlElementValue(listResult.get(i).get(j).getListFieldValue()));
                    }
                    content.append("\">");
                    break;
            }
            //代码项保存真实代码值(动态字段)
            if(listObject.get(j).isCodeItem() == true && formControl == 3) {
            	// Code item text boxes post both the displayed text and the real code, the latter
            	// in a hidden input named "<control>_code".
            	content.append("<input type=\"hidden\"");
            	if(isIncValue) {
            		content.append(" value=\"").append(StringTools.toHtmlElementValue(listResult.get(i).get(j).getCodeValue())).append("\"");
            	}
            	content.append(" name=\"").append(elements[j][0]).append("_code\">");
            }
        } else {
        	// Control type 0 shows the stored value as text, through the field's link info.
        	// Padding cells get a non-breaking space.
        	if(isIncValue) {
        		content.append(listResult.get(i).get(j).getLinkInfo(false));
        	} else {
        		content.append("&nbsp;");
        	}
        	
        }
    }
    
    //初始化执行脚本
    private StringBuffer immediateScript = new StringBuffer();
    /**
     * The script is wrapped inside the buffer itself. Call this after rendering, since rendering
     * appends to the same buffer.
     */
    public String getImmediateScript() {
    	if(immediateScript.length() > 0) {
    		immediateScript.insert(0, "\r\n<script language=\"JavaScript\">\r\n<!--\r\n").append("//-->\r\n</script>\r\n");
    	}
    	return immediateScript.toString();    	
    }
    
    //取系统保留字段
    private String getQueryStringValues(ListObjectBean valueBean) {
    	// Builds the key of the current row from the system fields. With systemField {0,3},
    	// numeric t.id 5 and char t.code "A1", the result is "&querystring=t.id=5@@t.code='A1'".
    	StringBuffer href = new StringBuffer();
    	// This relies on systemField, which validFieldPermission fills.
    	for(int i=0; i<this.systemField.length; i++) {
    		if(i > 0) {
    			href.append("@@");
    		}
    		href.append(listObject.get(systemField[i]).getFieldAlias()).append("=");
    		// Char fields are quoted with single quotes. All other types are written bare.
    		if(listObject.get(systemField[i]).getFieldType() == I_DbConstant.TYPE_CHAR) {
    			href.append("'").append(valueBean.get(systemField[i]).getListFieldValue()).append("'");
    		} else {
    			href.append(valueBean.get(systemField[i]).getListFieldValue());
    		}
    	}
    	// The prefix is inserted after the loop, so with no system fields the result is just
    	// "&querystring=".
    	href.insert(0,"&querystring=");
    	return href.toString();
    }

    /**
     * 显示不定长表格查询结果
     *
     * @param request I_ValuesObject
     * @param listResult ListResult
     * @throws Exception
     * @return StringBuffer
     */
    private StringBuffer showQueryResult(I_ValuesObject request, ListResult listResult) throws Exception {
        // A built-in layout: a header row, one table row per record with all controls in cells,
        // padding rows up to minimumRow, and a last cell holding the hidden inputs and the add and
        // delete buttons.
        StringBuffer content = new StringBuffer();
        // 表单对象类型
        int formControl = 0;
        
        StringBuffer hiddenControls = new StringBuffer();
        StringBuffer systemFieldBuf = new StringBuffer();
        
        //外表格
        if(isShowColumnName) {
        	content.append("<table id=\"tabOuter\" width=\"100%\" height=\"20\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\r\n");
        	content.append("<tr>\r\n");
        	content.append("<td>\r\n");
        }
        
        //有返回结果集
        if(listResult != null) {
        	// Whether the result can be null depends on the caller. doQueryByNormal always passes
        	// a non-null result.
        	if(isShowColumnName) {
        		content.append("<table id=\"queryTab\" class=\"queryTab\" width=\"100%\" cellpadding=\"4\" cellspacing=\"1\" border=\"0\">\r\n");
        	}
        	//检测字段权限(校验表达式,判断控件类型,解析选择器...)
            if(request.getType() == I_ValuesObject.TYPE_REQUEST) {
            	// This must come before the header and rows, which read rights, control types and
            	// names set by this call.
            	validFieldPermission((HttpServletRequest)request.getValueObject());
            }
            //生成标题行
        	if(isShowColumnName) {
        		// Header cells match the visible data cells: a sequence header if enabled, one
        		// cell per viewable non-hidden field, and an empty cell above the button column.
        		content.append( "<tr class=\"rsTitle\">");
        		if (listObject.getShowSequence() == 1) {
                    content.append("<td noWrap align=\"center\" width=\"32\">序号</td>");
                }
        		for(int j=0;j<listObject.length();j++){
                    formControl = style[j].getControlType();
                    if (listObjectPara.get(j).isHaveViewRight() && !(formControl == 4)) {
                        content.append("<td").append(listObject.get(j).getWidthAttribute()).append(" noWrap align=\"center\"");
                        content.append(">").append(listObject.get(j).getListItemName());
                        content.append("</td>");
                    }
                }
        		content.append("<td>&nbsp;</td>");
        		
        		
        		
        		content.append("</tr>\r\n");
        	}
            
            int i;
            // i is declared outside the loop because padding continues from the first index after
            // the last result row.
            for (i = 0; i < listResult.length(); i++) {
            	hiddenControls.setLength(0);
            	// Rows alternate classes: row 0 gets "rs1", row 1 gets "rs0", and so on. The
            	// editRow attribute ties the row to this component for the client-side row
            	// functions.
            	content.append("<tr").append(" editRow=\"").append(name).append("\" class=\"rs").append((i + 1) % 2).append("\">");
                //内置编号字段处理
                if (listObject.getShowSequence() == 1) {
                    content.append("<td noWrap><span id=\"").append(name).append("_").append("Sequence").append("\">").append(i + 1).append("</span></td>");                
                }
                
                // The column count comes from the result row, which is assumed to line up with
                // style and listObject.
                for (int j = 0; j < listResult.get(i).length(); j++) {
                	//第一行系统保留字段设置(动态系统字段)
                    if(i == 0 && style[j].isSystemField() == true) {
                		// System field values from the first row are written once, as hidden
                		// inputs after the table.
                		systemFieldBuf.append("<input type=\"hidden\" name=\"").append(elements[j][0]).append("\"").append(" value=\"").append(StringTools.toHtmlElementValue(listResult.get(i).get(j).getListFieldValue())).append("\">");
                    }
                	// 系统字段不直接显示
                	if(style[j].isSystemField()) {
                		continue;
                	}
                	if (!listObjectPara.get(j).isHaveViewRight()){
                		continue;
                	}
                	// From this point on the loop mirrors showDataRow, except that hidden fields
                	// collect in hiddenControls and each visible control gets its own cell.
                	formControl = style[j].getControlType();
                	if (formControl > 0) {
                		if(formControl == 4 && !style[j].isSystemField()) {
                			hiddenControls.append("<input type=\"hidden\" name=\"").append(name).append("_");
                			if(sequenceId == style[j].getListFieldId()) {
                				hiddenControls.append("SeqField\"");
                			} else {
                				hiddenControls.append(listObject.get(j).getFieldAlias().replace('.', '_')).append("\"");
                			}
                			
                            // Hidden inputs go into the last cell, not into their own columns, so
                            // header and data columns stay aligned.
                            hiddenControls.append(" value=\"").append(StringTools.toHtmlElementValue(listResult.get(i).get(j).getListFieldValue()));
                			hiddenControls.append("\">");
                		} else {
                			content.append("<td>");
                			
                            content.append(getFormControlType(j));
                            
                            content.append(" name=\"").append(elements[j][0]).append("\"");
                            
                            switch (formControl) {
                                case 3:    		
                                    // Text box values are escaped for attributes. Code item text
                                    // boxes end with the selector markup, which also closes the
                                    // tag.
                                    content.append(" value=\"").append(StringTools.toHtmlElementValue(listResult.get(i).get(j).getListFieldValue())).append("\"");
                                    if(style[j].isCodeItem()) {
                                    	content.append(elements[j][1]);
                                    } else {
                                    	content.append(">");
                                    }
                                    break;
                                case 9:  
                                	// Client-side selection uses the row index i, the same
                                	// numbering as the template renderer.
                                	content.append(">").append(elements[j][1]).append("</select>");
                                	// 缓存动态执行脚本
                                	immediateScript.append("    initUnfixSelect(\"").append(elements[j][0]).append("\",").append(i).append(",\"");
                            		if(listObject.get(j).isCodeItem()) {
                            			immediateScript.append(StringTools.toJavaScript(listResult.get(i).get(j).getCodeValue()));
                            		} else {
                            			immediateScript.append(StringTools.toJavaScript(listResult.get(i).get(j).getListFieldValue()));
                            		}
                            		immediateScript.append("\");").append("\r\n");
                                	break;
                                    
                               case 10:  
                            	   // Textarea content is escaped and placed between the tags.
                            	   content.append(">").append(StringTools.toHtmlElementValue(listResult.get(i).get(j).getListFieldValue()));
                            	   content.append("</textarea>");
                            	   break;
                               case 11:  
                                	// A non-empty stored value adds a "display" link to the binary
                                	// content page, keyed by this row's system field values.
                                	if ( !listResult.get(i).get(j).getListFieldValue().equals("") ){
                                		content.append("><span id=\"").append(name).append("_status\"><a href=\"").append("showbinarycontent.jsp?fieldalias=").append(listObject.get(j).getFieldAlias()).append(getQueryStringValues(listResult.get(i))).append("\" target=\"_blank\">显示</a></span>");
                                	} else {
                                		content.append(">");
                                	}
                                	break;
                               default:
                                    content.append(" value=\"").append(StringTools.toHtmlElementValue(listResult.get(i).get(j).getListFieldValue())).append("\">");
                                    break;
                                    
                            }
                            //代码项保存真实代码值(动态字段)
                            if(listObject.get(j).isCodeItem() == true && formControl == 3) {
                            	// This pairs the displayed text with its real code, which is
                            	// posted as "<control>_code".
                            	content.append("<input type=\"hidden\"").append(" value=\"").append(StringTools.toHtmlElementValue(listResult.get(i).get(j).getCodeValue())).append("\"").append(" name=\"").append(elements[j][0]).append("_code\">");
                            }
                			if ( formControl != 4 ) {
                				content.append("</td>");
                			}
                		}
                	} else {
                		// Fields with an expression node are written unescaped so their generated
                		// markup renders. All other values are HTML-escaped.
                		content.append("<td").append(listObject.get(j).getNoWrap() == 1 ? " noWrap" : "").
                		append(">").append(listObject.get(j).getExpressionNode() != null ? listResult.get(i).get(j).getListFieldValue() : StringTools.toHtmlElementValue(listResult.get(i).get(j).getListFieldValue())).append("</td>");                        
                	}
                }
                // The last cell holds this row's hidden inputs and the add and delete buttons.
                content.append("<td noWrap").append(">").append(hiddenControls).append(deleteHTML).append("</td>");                        
                content.append("</tr>\r\n");
            }//end for
            //补充最小行数
            for(int x=i;x<minimumRow;x++) {
                // Padding rows start at the first index after the last result row, so nothing is
                // added when the result already has minimumRow rows or more.
                hiddenControls.setLength(0);
            	content.append("<tr").append(" editRow=\"").append(name).append("\" class=\"rs").append((x + 1) % 2).append("\">");                        
                //内置编号字段处理
                if (listObject.getShowSequence() == 1) {
                    content.append("<td noWrap><span id=\"").append(name).append("_").append("Sequence").append("\">").append(x + 1).append("</span></td>");                
                }
                
                for (int j = 0; j < listObject.length(); j++) {
                	// 权限限制输出
                    if (!listObjectPara.get(j).isHaveViewRight() || style[j].isSystemField()) continue;
                	// Padding rows build the same controls as data rows but without values. Select
                	// boxes get no init script, so they show the blank option.
                	formControl = style[j].getControlType();
                	if (formControl > 0){    
                		if(formControl == 4 && !style[j].isSystemField()) {
                			// Hidden inputs in padding rows have a name only.
                			hiddenControls.append("<input type=\"hidden\" name=\"").append(name).append("_");
                			if(sequenceId == style[j].getListFieldId()) {
                				hiddenControls.append("SeqField\">");
                			} else {
                				hiddenControls.append(listObject.get(j).getFieldAlias().replace('.', '_')).append("\">");
                			}
                		} else {
                			content.append("<td>");
                			
                            content.append(getFormControlType(j));
                            
                            content.append(" name=\"").append(elements[j][0]).append("\"");
                            
                            switch (formControl) {
                                case 3:    		
                                    // Code item text boxes keep their selector handlers so new
                                    // values can still be looked up.
                                    if(style[j].isCodeItem()) {
                                    	content.append(elements[j][1]);
                                    } else {
                                    	content.append(">");
                                    }
                                    break;
                                case 9:  
                                	content.append(">").append(elements[j][1]).append("</select>");
                                	break;  
                               case 10:  
                            	   content.append(">").append("</textarea>");
                            	   break;
                                default:
                                    content.append(">");
                                    break;
                            }
                            //代码项保存真实代码值(动态字段)
                            if(listObject.get(j).isCodeItem() == true && formControl == 3) {
                            	// The _code companion input appears in padding rows too, so empty
                            	// rows post the same fields as filled ones.
                            	content.append("<input type=\"hidden\"").append(" name=\"").append(elements[j][0]).append("_code\">");
                            }
                			if ( formControl != 4 ) {
                				content.append("</td>");
                			}
                		}
                	} else {
                		// View-only fields in padding rows show a blank cell.
                		content.append("<td").append(listObject.get(j).getNoWrap() == 1 ? " noWrap" : "").
                		append(">").append("&nbsp;").append("</td>");                        
                	}
                }
                content.append("<td noWrap").append(">").append(hiddenControls).append(deleteHTML).append("</td>");                        
                content.append("</tr>\r\n");
            }
        	if(isShowColumnName) {
        		content.append("</table>\r\n");
        	}
        }//endif
        
        if(isShowColumnName) {
        	content.append("   </td>\r\n");
        	content.append("</tr>\r\n");
        	content.append("</table>\r\n");
        }
        
        // 生成系统隐藏控件(内置功能)
        content.append(getdDeleteField(systemFieldBuf));
        
        //当前无数据时候,将主从表关联字段补充进去
        if(listResult.length() == 0) {
            // With no records, the master/detail link values come from the component's tables, so
            // new rows can still be linked to the master record.
            for (int x = 0; x < style.length; x++) {
            	if(style[x].isSystemField() == true) {
            		content.append("<input type=\"hidden\" name=\"").append(elements[x][0]).append("\"").append(" value=\"").append( getFieldValue(listObject.get(x).getFieldAlias())).append("\">");
            	}
            }
        }
        
        return content;
    }
    
    private String getFieldValue(String fieldAlias) {
        // Returns the value of the first table field whose full alias equals fieldAlias. It
        // returns "" when there are no tables or no field matches.
        TableObject[]  tables = component.getTableObject();
        if ( tables == null ){
        	return "";
        }

        for ( int i = 0; i < tables.length; i++ ){
            for ( int j = 0; j < tables[i].length(); j++ ){
                // The comparison is exact and case-sensitive, against the full alias used in
                // listObject.
                if ( tables[i].get(j).getFullAliasName().equals( fieldAlias) ){
                   return tables[i].get(j).getFieldValue();
                }
            }
        }

        return "";
    }

    //生成增行删除域
    private String getdDeleteField(StringBuffer sBuf) {
        // This appends to the caller's buffer. The result is the system field inputs followed by
        // "<component>_DeleteRow".
        sBuf.append("<input type=\"hidden\" name=\"").append(name).append("_").append("DeleteRow").append("\">");
        return sBuf.toString();
    }

    //构造表单控件标记代码
    private String getFormControlType(int index) {
        // Returns the opening tag for a field's control, left open so callers can add the name and
        // value.
        ControlStyle _style = style[index];
        String typeStr = null;
        // 表单对象类型
        int type = _style.getControlType();
        
        String css = _style.getStyle();
        String _css = null;
        
        // A non-blank CSS style becomes a class attribute. Otherwise no attribute is added.
        if (!StringTools.isBlankStr(css)) {
            _css = new StringBuffer(" class=\"").append(css).append("\"").toString();
        }
        if(_css == null) {
        	_css = "";
        }
        
        switch (type) {
            // 复选框
            case 2:
            	typeStr = new StringBuffer("<input").append(_css).append(" type=\"checkbox\"").toString();
                break;
            // 单选按钮
            case 1:
            	typeStr = new StringBuffer("<input").append(_css).append(" type=\"radio\"").toString();
                break;
            //下拉框
            case 9:
            	typeStr = new StringBuffer("<select").append(_css).toString();
                break;
            //文本框包含有代码模式(代码选择器)    
            case 3:
            	typeStr = new StringBuffer("<input").append(_css).append(" type=\"text\"").toString();
                break;  

            // 文本域
            case 10:
            	typeStr = new StringBuffer("<textarea").append(_css).toString();
                break;
            // 隐藏域
            case 4:
            	// Hidden inputs never get a class.
            	typeStr = "<input type=\"hidden\"";
                break;
            // 附件域
            case 11:
            	typeStr = new StringBuffer("<input").append(_css).append(" type=\"file\"").toString();
                break;
        }
        // Any control type not listed, including 0, returns null.
        return typeStr;
    }

    //获取内置变量值
    private String getVariableValue(String name) {
    	// "v_editRow" expands to an editRow attribute naming this component, matching the
    	// attribute on rows in the built-in layout.
    	if(name.equals("v_editRow")) {
    		return new StringBuffer(" editRow=\"").append(this.name).append("\"").toString();
    	}
    	// All other variable names are resolved by the component.
    	return component.getVariableValue(name);
    }
}
