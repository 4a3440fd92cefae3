/*
 * Builds paged list queries and renders an HTML pager for them. Callers set the base SQL, query
 * fields, component name and page numbers; getQuerySql then joins each field's condition onto the
 * base SQL, and getResultSet hands this object to UserDataManager to run it. The pager from
 * getPageListHtml is drawn only after setPageListPara receives non-blank text. Its links call the
 * goPage function from getScript, which writes the target page into the form's hidden currentPage
 * input and submits the form, so the fields and component name must be the same when the script
 * and the pager are produced.
 */
package net.gartania.engine;

import java.sql.Connection;
import java.sql.ResultSet;

import net.gartania.engine.manager.UserDataManager;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.util.StringTools;

public class Pagination
{

	private int totalPage = 1;
	
	private int currentPage = 1;
	
	private int pageSize = 12;
	
	/**
	 * Default labels for first, previous, next and last page, indexed 0 to 3; getPageStyle falls
	 * back to them when a slot of listPageStyle is still null.
	 */
	private String[] DEFAULT_LISTSTYLE = new String[]{
    	     "首&nbsp;页",
    	     "上一页",
    	     "下一页",
    	     "末&nbsp;页"
      };
	
	private String listStylePara ="";
	
	private String[] listPageStyle = new String[4];
	
	private String sortFields;
	
	private String comName = null;
	
	private String baseSql;
	
	private SimpleListField[] fields = null;
	
	private String showPageLinkStyle = null;
	
	/**
	 * Request values each query field reads in getQuerySql to build its SQL condition.
	 */
	private I_ValuesObject request = null;
	
	/**
	 * Set only by setPageListPara; while false, getPageListHtml returns an empty string.
	 */
	private boolean isListPage = false;
	
	private long totalRecord = 0;
	
	public static Pagination getInstance(I_ValuesObject request)
	{
	   return new Pagination(request);
	}
	

	protected Pagination(I_ValuesObject request)
	{
	   this.request = request;
	}
	
	protected Pagination()
    {
   
    }
	
	
	
	/**
	 * Values of zero or below are raised to 1, so (0, -2, 20) leaves totalPage 1, currentPage 1
	 * and pageSize 20; pageSize is stored as given.
	 */
	public void setPageParameter(int totalPage,int currentPage,int pageSize)
	{
	   this.totalPage = totalPage;
	   this.currentPage = currentPage;
	   this.pageSize = pageSize;
	   
	   if(this.currentPage <=0)
	   {
	     this.currentPage = 1;
	   }
	   
	   if(this.totalPage<=0)
	   {
	     this.totalPage = 1;
	   }
	}
	
	/**
	 * @return Returns the totalPage.
	 */
	public int getTotalPage()
	{
		return totalPage;
	}
	/**
	 * @param totalPage The totalPage to set.
	 */
	public void setTotalPage(int totalPage)
	{
		this.totalPage = totalPage;
	}
	/**
	 * @return Returns the pageSize.
	 */
	public int getPageSize()
	{
		return pageSize;
	}
	/**
	 * @return Returns the currentPage.
	 */
	public int getCurrentPage()
	{
		return currentPage;
	}
	/**
	 * @param currentPage The currentPage to set.
	 */
	public void setPageParameter(int totalPage,int currentPage)
	{
		this.totalPage = totalPage;
		this.currentPage = currentPage;
	}

	/**
	 * Expects a comma list: the first item is the table's class or style, and the item at position
	 * i (i ≥ 1) fills label slot i through setPageStyle. For example "pager,,next.gif" gives the
	 * table class "pager", keeps the default label in slot 1 and puts an img tag in slot 2; split
	 * drops trailing empty items.
	 */
	public void setPageListPara(String listStylePara)
	{
	    String[] arrPara = null;
		this.listStylePara = listStylePara;
		if(StringTools.isBlankStr(listStylePara))
		{
		   return;
		}
		this.isListPage = true;
		arrPara = listStylePara.split(",");
		showPageLinkStyle = arrPara[0];
		for(int i=1;i<arrPara.length;i++)
		{
		  setPageStyle(i,arrPara[i]);
		}
	}
	
	private String getCssStyle(String cssStyle)
	{
	  if(StringTools.isBlankStr(cssStyle))
	  {
	    return "";
	  }
	  // Text containing "style", then "=" and at least one more character, is added as a raw
	  // attribute, so style="color:red" passes through unchanged, while "pager" becomes
	  // class="pager".
	  if(java.util.regex.Pattern.matches("^.*style.*=.+$",cssStyle.toLowerCase()))
	  {
	     return new StringBuffer(" ").append(cssStyle).toString();
	  }
	  
	  return new StringBuffer(" class=\"").append(cssStyle).append("\"").toString();
	}
	
	private String getWidthStyle(String width)
	{
	   return " width=\"100%\"";
	}
	
	
	
	private String getFormHead()
	{
	   if(this.fields==null)
	   {
	    return "";
	   }
	   // Must produce the same form name as getScript, because goPage refers to the form as
	   // document.frm<name>; it defaults to frmQuery.
	   String frmName = new StringBuffer("frm").append(StringTools.ifNull(comName,"Query")).toString();
	   
	   return new StringBuffer("<form method=\"post\" name=\"")
	               .append(frmName).append("\">").toString();
	}
	
	private String getFormTail()
	{
	  if(this.fields==null)
	   {
	    return "";
	   }
	   
	   return "</form>";
	}
	
	/**
	 * Returns JavaScript with no script tags, for the caller to place in the page; it is empty
	 * when no query fields are set, matching the missing form.
	 */
	public String getScript()
	{
	   if(this.fields==null)
	   {
	   	 return "";
	   }
	   
	   StringBuffer script = new StringBuffer();
	   
	   String frmName = new StringBuffer("frm").append(StringTools.ifNull(comName,"Query")).toString();
	   
	   script.append("function goPage(page)\r\n");
	   script.append("{\r\n");
       script.append(new StringBuffer("    document.")
                .append(frmName).append(".")
                .append("currentPage").append(".value = page;\r\n").toString());
       script.append(new StringBuffer("    document.")
                .append(frmName).append(".submit();\r\n").toString());
       script.append("}\r\n");
       
       return script.toString();
	}

	public String getPageListHtml(I_ValuesObject request,String width)
	{
	   if(!isListPage)
	   {
	     return "";
	   }
	   StringBuffer content = new StringBuffer();
	   String linkStyle = getCssStyle(showPageLinkStyle);
	   
       
       content.append(new StringBuffer("     <table")
	               .append(getWidthStyle(width))
	               .append(linkStyle + " height=\"20\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\r\n").toString());
       
       content.append(new StringBuffer("     ")
               .append(getFormHead())
      		   .append(generateForm(request))
      		   .append("\r\n").toString());
       
       content.append("       <tr class=\"rs2\">\r\n");
       content.append("        <td height=\"20\" valign=\"bottom\" noWrap>\r\n");
       content.append(new StringBuffer("           ").append("第&nbsp;")
                    .append(this.currentPage).append("&nbsp;页&nbsp;/&nbsp;共&nbsp;")
                    .append(this.totalPage)
                    .append("&nbsp;页\r\n").toString());
       content.append("        </td>\r\n");
       content.append("        <td width=\"52\" valign=\"bottom\" noWrap>");
       // The first and previous labels are plain text on page 1, and the next and last labels are
       // plain text on the final page. On page 3 of 5, the links call goPage(1), goPage(2),
       // goPage(4) and goPage(5).
       if(this.currentPage<=1)
       {
          content.append(getPageStyle(0));
       }else
       {
         content.append(new StringBuffer("<a class=\"pgLink\" href=\"javascript:goPage(1);\">")
                       .append(getPageStyle(0)).append("</a>").toString());
       }
       content.append("</td>");
       
       content.append("<td width=\"52\" valign=\"bottom\" noWrap>");
       if(this.currentPage<=1)
       {
          content.append(getPageStyle(1));
       }else
       {
         content.append(new StringBuffer("<a class=\"pgLink\" href=\"javascript:goPage(")
                        .append(this.currentPage-1).append(");\">")
                        .append(getPageStyle(1))
                        .append("</a>").toString());
       }
       content.append("</td>");
       content.append("<td width=\"52\" valign=\"bottom\" noWrap>");
       if(this.currentPage>=this.totalPage)
       {
          content.append(getPageStyle(2));
       }else
       {
         content.append(new StringBuffer("<a class=\"pgLink\" href=\"javascript:goPage(")
                        .append(this.currentPage+1)
                        .append(");\">")
                       .append(getPageStyle(2))
                       .append("</a>").toString());
       }
       content.append("</td>");
       content.append("<td width=\"52\" valign=\"bottom\" noWrap>");
       if(this.currentPage>=this.totalPage)
       {
          content.append(getPageStyle(3));
       }else
       {
         content.append(new StringBuffer("<a class=\"pgLink\" href=\"javascript:goPage(")
                        .append(this.totalPage)
                        .append(");\">")
                        .append(getPageStyle(3))
                        .append("</a>").toString());
       }
       content.append("</td>");
       content.append("<td valign=\"bottom\" noWrap>至<select onchange=\"javascript:goPage(this.options[this.selectedIndex].value);\">");
       // Lists every page from 1 to totalPage and marks the current one selected, so choosing an
       // option submits that page number through goPage.
       for(int i=1;i<=this.totalPage;i++)
		   {
	          content.append(new StringBuffer("     <option  value=\"")
		              .append(i).append("\"")
		              .append(this.currentPage==i?" selected":"")
		              .append(">").append(i).append("</option>\r\n").toString());
		   }
       content.append("</select>页</td>");
       
       
       content.append("      </tr>");
       content.append(new StringBuffer("      ").append(getFormTail())
                .append("\r\n").toString());
       content.append("    </table>");
       
       return content.toString();
	}
	
	private String getPageStyle(int index)
	{
	    if(index>=4)
	    {
	      return "";
	    }
	    // A slot that setPageStyle has not filled falls back to its default label.
	    return listPageStyle[index]==null?DEFAULT_LISTSTYLE[index]:listPageStyle[index];
	}
	
	private String generateForm(I_ValuesObject request)
	{
	   StringBuffer bufForm = new StringBuffer();
	   if(fields==null)
	   {
	   	 return "";
	   }
	   	
	   for(int i=0;i<fields.length;i++)
	   {
	   	 // Only fields that report false from isIncDefaultValue are carried as hidden inputs, so
	   	 // their values return with the next page request.
	   	 if(!fields[i].isIncDefaultValue())
	   	 {
	         bufForm.append(new StringBuffer("<input type=\"hidden\" name=\"").append(fields[i].getFieldName())
	                        .append("\" value=\"")
	                        .append(fields[i].getFieldValue())
	                        .append("\">\r\n").toString());
	   	   }
	     }
	   
	     // goPage writes the target page into this input before it submits the form.
	     bufForm.append(new StringBuffer("<input type=\"hidden\" name=\"currentPage\" value=\"").append(this.currentPage)
	                        .append("\">")
	                        .toString());
	     
	     return bufForm.toString();
    }
	
	private void setPageStyle(int index,String strStyle)
	{
	    // There are only four label slots, so any index past 3 from the style list is dropped.
	    if(index>=4)
	    {
	      return;
	    }
	    if(StringTools.isBlankStr(strStyle))
	    {
	       listPageStyle[index] = DEFAULT_LISTSTYLE[index];
	       return;
	    }
        // A bare image path is wrapped in a borderless img tag, and any other text is used as the
        // label markup as given.
        if(isImageUrl(strStyle))
        {
        	listPageStyle[index] = new StringBuffer("<img src=\"").append(strStyle).append("\" border=\"0\">").toString();
        }else
        {
          listPageStyle[index] = strStyle;
        }
        
    }
	
	
	private boolean isImageUrl(String listName)
    {
    	// Pattern.matches tests the whole lowercased string, so "Next.PNG" counts as an image,
    	// while text that already contains "<img" or has nothing before the extension does not.
    	if(java.util.regex.Pattern.matches(".+\\.((gif)|(jpg)|(png)|(bmp))",listName.toLowerCase()) 
    			&& !java.util.regex.Pattern.matches(".*<img.*",listName.toLowerCase()))
    	{
    		return true;
    	}
    	
    	return false;
    }
	
	
	/**
	 * @return Returns the sortFields.
	 */
	public String getOrderFields()
	{
	   
		return StringTools.ifNull(sortFields);
	}
	
	/**
	 * Blank conditions are skipped and the rest are joined with " and ". With baseSql "select *
	 * from t" and conditions "a=1" and "b=2", the result is "select * from t where a=1 and b=2".
	 */
	public String getQuerySql() throws Exception
	{
	   StringBuffer bufSql = null;
	   
	   // With no query fields, the base SQL is returned unchanged and the request is never read.
	   if(fields==null || fields.length == 0)
	   {
	   	 return baseSql;
	   }
	   
	   
	   bufSql = new StringBuffer();
	   for(int i=0;i<fields.length;i++)
	   {
	   	 String condition = fields[i].getSqlCondition(request);
	   	 if(!StringTools.isBlankStr(condition))
	   	 {
	   	   if(bufSql.length()>0)
	   	   {
	   	      bufSql.append(" and ");
	   	   }
	   	  bufSql.append(condition);
	   	 }
	   }
	   
	   if(bufSql.length()>0)
	   {
	   	// The check finds " where " only with spaces on both sides, ignoring case, and then
	   	// appends " and " instead of opening a second WHERE clause. baseSql must be non-null
	   	// whenever any condition is produced, since it is lowercased here.
	   	if(baseSql.toLowerCase().indexOf(" where ")!=-1)
	   	{
	   	  bufSql.insert(0," and ")
	                 .insert(0,baseSql);
	   	}else
	   	{
	   	  bufSql.insert(0," where ")
                     .insert(0,baseSql);
	   	}
	   }else
	   {
	   	 bufSql.append(baseSql);
	   }
	   
	   return bufSql.toString();
	}


	/**
	 * The connection is set on the manager before makeQuery, which receives this object to take
	 * its SQL and paging settings.
	 */
	public ResultSet getResultSet(Connection conn) throws Exception
	{
		UserDataManager udm = UserDataManager.getInstance();
		udm.setConnection(conn);
		return udm.makeQuery(this);
	}
	
	public void setOrderFields(String sortFields) {
		this.sortFields = sortFields;
	}
	
	public void setComponentName(String comName)
	{
	  this.comName = comName;
	}


	public void setBaseSql(String baseSql) {
		this.baseSql = baseSql;
	}


	public void setQueryField(SimpleListField[] fields) {
		this.fields = fields;
	}


	/**
	 * Stored for callers only; nothing in this class uses it to work out the number of pages.
	 */
	public void setTotalRecord(long totalRecord)
	{
		this.totalRecord = totalRecord;
	}
	
	public long getTotalRecord()
	{
		return this.totalRecord;
	}

}
