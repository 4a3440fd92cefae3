/*
 * Wraps one cell of a list row: it holds the cell's display value, the linked key values and the
 * column definition, and turns them into HTML text, anchor tags, link URLs, query strings or
 * static-page names. Instances are made by cloning a shared empty prototype and are then given
 * their ListField and ListObjectPara. The owning ListObjectBean is assigned to parent directly.
 * Values arrive through setListFieldValue, which formats float columns, and through setLinkValue.
 * When the column has an expression node, the rendering methods render that expression after
 * pointing the parameter context at the parent row, so parent must be set before they are called.
 */
package net.gartania.engine;

import java.io.Serializable;
import java.io.StringWriter;

import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;
import net.sylaria.common.I_DbConstant;

public class ListFieldBean implements java.io.Serializable,Cloneable
{
    /**
     * Read once when the class loads. getLinkInfo and getStaticHtmlUrl use it as the output
     * encoding when they render an expression.
     */
    private static String contentEncoding = Configuration.getInstance().getContentEncoding();
    /**
     * Empty prototype that getInstance clones. The constructor sets nothing, so every clone starts
     * with null instance fields apart from those getInstance assigns.
     */
    private static ListFieldBean _instance = new ListFieldBean();
    private static final long serialVersionUID = -1;
    private String listFieldValue;
    protected ListField listField = null;

    //每项关联 字段 的值，直接将值保存到内存中，从结果集中取得值是，自动做类型转换判断
    protected String[] linkValue = null;
    private static final char[] ZERO = {'0','0','0','0','0','0','0','0','0','0'};

    /**
     * Per-column settings are looked up here by listField.getIndex(): precision, thousand
     * grouping, and link and view rights. It also supplies the expression context, the form prefix
     * and the list object.
     */
    protected ListObjectPara paraObject = null;
    private String codeValue = null;
    /**
     * Owning row. It supplies the row index for expression rendering and, in getFinalName, the
     * sibling cells addressed by a numeric index.
     */
    ListObjectBean parent;

    private ListFieldBean()
    {
    }

    public static ListFieldBean getInstance(ListField listField, ListObjectPara para) throws Exception
    {
        // The prototype is cloned shallowly, so only the two fields assigned below carry values.
        ListFieldBean bean = (ListFieldBean)_instance.clone();
        bean.listField = listField;
        bean.paraObject = para;

        return bean;
    }

    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    public void setLinkValue(String[] linkValue)
    {
        this.linkValue = linkValue;
    }

    public String getListFieldName()
    {
        return this.listField.getListItemName();
    }

    public String getLinkUrl()
    {
        return this.listField.getUrl();
    }

    public String getLinkTarget()
    {
        return this.listField.getLinkTarget();
    }

    public String getListFieldValue()
    {
        // With an expression, the stored value is not returned. The context is first moved to this
        // cell's row so that the expression reads that row's data. A rendering failure is printed,
        // and whatever was written so far is returned, which may be nothing.
        if(listField.getExpressionNode() != null)
        {
            StringWriter writer = new StringWriter();
            try
            {
                int rowIndex = parent.getRowIndex();
                paraObject.getContext().setDataRows(rowIndex);
                listField.getExpressionNode().render(paraObject.getContext(), writer, paraObject.getContext().getEnconding());
            }catch(Exception ex)
            {
                ex.printStackTrace();
            }
        	return writer.toString();
        }

        return this.listFieldValue;
    }

    public String getOriginalValue()
    {
        return this.listFieldValue;
    }

    public void setOriginalValue(String listFieldValue)
    {
        this.listFieldValue = listFieldValue;
    }

    public String getCodeValue()
    {
        return this.codeValue;
    }

    public void setListFieldValue(String listFieldValue)
    {
        setListFieldValue(listFieldValue,null);
    }

    public void setListFieldValue(String listFieldValue,String codeValue)
    {

        // A null code becomes "", so getCodeValue does not return null after either setter has
        // run.
        this.codeValue=codeValue!=null?codeValue:"";
        //设置默认值
        if(listFieldValue==null)
            listFieldValue="";

        // Float example: "" with showZeroValue true becomes "0" and is then formatted with the
        // column's precision and thousand grouping. "" with showZeroValue false is stored as ""
        // without formatting. Non-float values are stored exactly as given.
        if(listField.getFieldType()==I_DbConstant.TYPE_FLOAT){
            if (listFieldValue.equals("")){
                if (listField.showZeroValue()){
                    listFieldValue = "0";
                }else{
    	            this.listFieldValue = "";
    	            return;
                }
            }
            this.listFieldValue = StringTools.getFormatFloatValue(listFieldValue, paraObject.get(listField.getIndex()).getPrecision(),paraObject.get(listField.getIndex()).isShowByThousand());
        }else{
            this.listFieldValue = listFieldValue;
        }
    }


  /**
   * Strips trailing zeros after the decimal point. For "1.2300" the backward scan stops at '3' and
   * returns "1.23". For "5.000" no non-zero digit is found, so pos stays on the point and "5" is
   * returned. A value without a point comes back unchanged.
   */
  private String getTruncationFloat(String value)
  {
      int pos = value.lastIndexOf(".");
      if(pos==-1) return value;

      for(int i=value.length()-1; i>pos; i--)
      {
          if(value.charAt(i) != '0')
          {
              pos = i + 1;
              break;
          }
      }

      return value.substring(0, pos);
  }

    public int getFormControl()
    {
        return this.listField.getFormControl();
    }
    public int getNoWrap()
    {
        return this.listField.getNoWrap();
    }
    /**
     * Produces the same link output as getLinkInfo, but without expression handling or the
     * view-right check. Only the link right decides between an anchor and the escaped plain value.
     */
    public String getLinkInfo0()
    {
        String target = getLinkTarget();
        String clickEvent = null;
        boolean isAccessAble = true;

        isAccessAble = this.paraObject.get(listField.getIndex()).isHaveLinkRight();

        //链接目标 url
        if(isAccessAble && !getLinkUrl().equals(""))
        {
            // Form control 99 keeps the anchor but adds an onclick that cancels navigation.
            if(getFormControl() == 99)
            {
                clickEvent = " onclick=\"return false;\"";
            }
            else
            {
                clickEvent = "";
            }
            if(target==null||target.equals(""))
                return new StringBuffer("<a href=\"").append(toAttributeValue(getLinkString())).append("\"").append(clickEvent).append(">").append(StringTools.toHtmlString(this.listFieldValue)).append("</a>").toString();
            else
                return new StringBuffer("<a href=\"").append(toAttributeValue(getLinkString())).append("\" target=\"").append(target).append("\"").append(clickEvent).append(">").append(StringTools.toHtmlString(this.listFieldValue)).append("</a>").toString();
        }

        return StringTools.isBlankStr(this.listFieldValue)?"&nbsp;":StringTools.toHtmlString(this.listFieldValue);
    }

  public String getLinkInfo()
  {
      return getLinkInfo(true);
  }

    /**
     * 输出字段所显示的值
     *
     * @param isByRight 是否按权限控制
     */
  public String getLinkInfo(boolean isByRight)
  {
      String target = getLinkTarget();
      String clickEvent = null;
      boolean isAccessAble = true;

      // With an expression and rights checked, a missing link right falls back to the view right.
      // Without the view right the cell is empty; with it, the escaped stored value (or a
      // non-breaking space) is shown instead of the rendered expression.
      if(listField.getExpressionNode() != null)
      {
          if (isByRight){
            //权限控制
            isAccessAble = this.paraObject.get(listField.getIndex()).isHaveLinkRight();
            if(!isAccessAble){
                isAccessAble = this.paraObject.get(listField.getIndex()).isHaveViewRight();
                if (!isAccessAble) return "";

                return StringTools.isBlankStr(this.listFieldValue)?"&nbsp;":StringTools.toHtmlString(this.listFieldValue);
            }
          }

          StringWriter writer = new StringWriter();
          try
          {
              int rowIndex = parent.getRowIndex();
              paraObject.getContext().setDataRows(rowIndex);
              listField.getExpressionNode().render(paraObject.getContext(), writer,contentEncoding);
          }catch(Exception ex)
          {
              ex.printStackTrace();
          }
          return writer.toString();

      }

            //链接权限控制
      if(isByRight){
        // When isByRight is false, isAccessAble stays true: any column with a URL is linked and
        // its value is shown.
        isAccessAble = this.paraObject.get(listField.getIndex()).isHaveLinkRight();
      }

      //链接目标 url
      if(isAccessAble && !getLinkUrl().equals(""))
      {
          if(getFormControl() == 99)
          {
              clickEvent = " onclick=\"return false;\"";
          }
          else
          {
              clickEvent = "";
          }
          // The href holds the attribute-escaped URL from getLinkString, which is "" when the cell
          // value is blank. The target is inserted as given, and the cell value is HTML-escaped.
          if(target==null||target.equals(""))
              return new StringBuffer("<a href=\"").append(toAttributeValue(getLinkString())).append("\"").append(clickEvent).append(">").append(StringTools.toHtmlString(this.listFieldValue)).append("</a>").toString();
          else
              return new StringBuffer("<a href=\"").append(toAttributeValue(getLinkString())).append("\" target=\"").append(target).append("\"").append(clickEvent).append(">").append(StringTools.toHtmlString(this.listFieldValue)).append("</a>").toString();
      }


      //权限控制
      if(isByRight){ isAccessAble = this.paraObject.get(listField.getIndex()).isHaveViewRight(); }

      // A value shown without a link is replaced by a non-breaking space when it is blank, or when
      // rights are checked and the view right is missing.
      return (StringTools.isBlankStr(this.listFieldValue)||(!isAccessAble))?"&nbsp;":StringTools.toHtmlString(this.listFieldValue);
  }

  /**
   * Renders for static HTML pages with no rights checks. A linked cell points to "F" +
   * getFinalName(index) + ".htm" rather than to the dynamic URL.
   */
  public String getStaticHtmlUrl(String index)
  {
      String target = getLinkTarget();

      if(listField.getExpressionNode() != null)
      {
          StringWriter writer = new StringWriter();
          try
          {
              int rowIndex = parent.getRowIndex();
              paraObject.getContext().setDataRows(rowIndex);
              listField.getExpressionNode().render(paraObject.getContext(), writer,contentEncoding);
          }catch(Exception ex)
          {
              ex.printStackTrace();
          }
          return writer.toString();

      }

      //链接目标 url
      if(!getLinkUrl().equals(""))
      {
          if(target==null||target.equals(""))
              return new StringBuffer("<a href=\"F").append(getFinalName(index)).append(".htm\">").append(StringTools.toHtmlString(this.listFieldValue)).append("</a>").toString();
          else
              return new StringBuffer("<a href=\"F").append(getFinalName(index)).append(".htm\" target=\"").append(target).append("\">").append(StringTools.toHtmlString(this.listFieldValue)).append("</a>").toString();
      }
      return StringTools.isBlankStr(this.listFieldValue)?"&nbsp;":StringTools.toHtmlString(this.listFieldValue);
  }

  public String getFinalName(String index)
  {
      StringBuffer fieldValue = new StringBuffer();

      // A column with a URL operation gets "#" as its name, giving "F#.htm" in getStaticHtmlUrl.
      if(listField.getUrlOpration() != null ) return "#";

      for(int i=0; i<length(); i++)
      {
          if(listField.get(i).getParaType() == 0)
          {
              if(fieldValue.length() > 0) fieldValue.append("_");
              fieldValue.append(linkValue[i]);
          }
      }

      // Example: index "2" yields the original value of the parent's field 2, then "_", then the
      // hash of the type-0 link values joined by "_". A non-numeric index is prepended directly,
      // with no separator.
      if(StringTools.isInteger(index))
          return new StringBuffer(String.valueOf(parent.get(Integer.parseInt(index)).getOriginalValue())).append("_").append(Tools.StringHashValue(fieldValue.toString())).toString();
      else
          return new StringBuffer(String.valueOf(index)).append(Tools.StringHashValue(fieldValue.toString())).toString();
  }

  public int length()
  {
      return listField.length();
  }
  private String getUrlOperation()
  {
      StringBuffer bufValue = new StringBuffer();
      try
      {
          bufValue.append("JavaScript:deleteLine(")
                  .append(listField.getIndex())
                  .append(",'")
                  .append(paraObject.getFormPrefix())
                  .append("','");
          for(int i=0; i<length(); i++)
          {
              // Any null or empty key value ends the build and yields an alert URL instead of the
              // call.
              if(this.linkValue[i]==null||this.linkValue[i].equals(""))
                  return "JavaScript:alert('非法的删除，主键值为空')";

              if(i>0) bufValue.append("@@");
              bufValue.append(this.linkValue[i].replaceAll("'","0x27"));
          }
          bufValue.append("',").append(String.valueOf(paraObject.getListObject().isShowDeleteMessage())).append(")");

      }catch(Exception ex)
      {
          // An exception is printed, and the text built up to that point is returned.
          ex.printStackTrace();
      }

      return bufValue.toString();
  }


    /*
     *listFieldValue 是 ListFieldBean 的一个实列变量,它代表一行数据中的一个单元格的 值
     *linkValue 是 ListFieldBean 另一个一个实列变量,它是代表 链接数据.
     */
  private String getLinkString()
  {
      // Type-0 link parameters are packed into one querystring parameter joined by "@@", with char
      // values in single quotes. Type-1 parameters are appended as ordinary name=value pairs. URL
      // "show.jsp" with id (type 0, char) "7", n (type 0) 3 and m (type 1) "x" gives
      // show.jsp?querystring=id='7'@@n=3&m=x.
      int i,j,k;
      StringBuffer fullLinkString = new StringBuffer("");
      String addParaString = "";
      j = k = 0;

      if(listField.getUrlOpration() != null && length()>0) return getUrlOperation();

      // A blank cell value yields an empty URL, so getLinkInfo then writes href="".
      if(this.listFieldValue==null||this.listFieldValue.trim().equals("")) return "";

      fullLinkString.append(getLinkUrl().trim());
      for(i=0; i<length(); i++)
      {
          if(listField.get(i).getParaType() == 0)
          {
              if(j==0)
              {
                  // The separator before querystring depends on whether the configured URL already
                  // contains "?".
                  if(getLinkUrl().indexOf("?") != -1)
                      fullLinkString.append("&").append("querystring=");
                  else
                      fullLinkString.append("?").append("querystring=");
              }
              if(j>0) fullLinkString.append("@@");
              if(listField.get(i).getFieldType() == I_DbConstant.TYPE_CHAR)
                  fullLinkString.append(listField.get(i).getListParamName()).append("='").append(linkValue[i]).append("'");
              else
                  fullLinkString.append(listField.get(i).getListParamName()).append("=").append(linkValue[i]);
              j++;
          }
          else if(listField.get(i).getParaType() == 1)
          {
              if(k>0) addParaString += "&";
              addParaString += (listField.get(i).getListParamName() + "=" + linkValue[i]);
              k++;
          }
      }

      // The check looks at the built string, not the configured URL, so after a querystring the
      // extra pairs start with "&".
      if(!addParaString.equals(""))
      {
          //计算添加的参数与链接字符串的连接符
          fullLinkString.append(fullLinkString.indexOf("?")==-1?"?":"&").append(addParaString);
      }

      return fullLinkString.toString();
  }

  /**
   * Escapes the five HTML-special characters for use inside a double-quoted attribute; null gives
   * "".
   */
  private static String toAttributeValue(String value)
  {
      if(value == null) return "";
      StringBuffer buf = new StringBuffer(value.length());
      for(int i=0; i<value.length(); i++)
      {
          char c = value.charAt(i);
          switch(c)
          {
              case '&': buf.append("&amp;"); break;
              case '<': buf.append("&lt;"); break;
              case '>': buf.append("&gt;"); break;
              case '"': buf.append("&quot;"); break;
              case '\'': buf.append("&#39;"); break;
              default: buf.append(c);
          }
      }
      return buf.toString();
  }

  /**
   * Built the same way as getLinkString, but returned even when the cell value is blank. A null
   * linkValue yields just the configured URL.
   */
  public String getUrl()
  {
      int i,j,k;
      StringBuffer fullLinkString = new StringBuffer("");
      String addParaString = "";
      j = k = 0;

      if(listField.getUrlOpration() != null && length()>0) return getUrlOperation();

      fullLinkString.append(getLinkUrl().trim());
      for(i=0; linkValue!=null&&i<length(); i++)
      {
          if(listField.get(i).getParaType() == 0)
          {
              if(j==0)
              {
                  if(getLinkUrl().indexOf("?") != -1)
                  fullLinkString.append("&").append("querystring=");
                  else
                      fullLinkString.append("?").append("querystring=");
              }
              if(j>0) fullLinkString.append("@@");
              if(listField.get(i).getFieldType() == I_DbConstant.TYPE_CHAR)
                  fullLinkString.append(listField.get(i).getListParamName()).append("='").append(linkValue[i]).append("'");
              else
                  fullLinkString.append(listField.get(i).getListParamName()).append("=").append(linkValue[i]);
              j++;
          }
          else if(listField.get(i).getParaType() == 1)
          {
              if(k>0) addParaString += "&";
              addParaString += (listField.get(i).getListParamName() + "=" + linkValue[i]);
              k++;
          }
      }

      if(!addParaString.equals(""))
      {
          //计算添加的参数与链接字符串的连接符
          fullLinkString.append(fullLinkString.indexOf("?")==-1?"?":"&").append(addParaString);
      }

      return fullLinkString.toString();
  }

  public String getQueryString()
  {
      int i,j,k;
      StringBuffer fullLinkString = new StringBuffer("");
      String addParaString = "";
      j = k = 0;

      for(i=0; linkValue!=null&&i<length(); i++)
      {
          if(listField.get(i).getParaType() == 0)
          {
              if(j>0) fullLinkString.append("@@");
              if(listField.get(i).getFieldType() == I_DbConstant.TYPE_CHAR)
                  fullLinkString.append(listField.get(i).getListParamName()).append("='").append(linkValue[i]).append("'");
              else
                  fullLinkString.append(listField.get(i).getListParamName()).append("=").append(linkValue[i]);
              j++;
          }
          else if(listField.get(i).getParaType() == 1)
          {
              if(k>0) addParaString += "&";
              addParaString += (listField.get(i).getListParamName() + "=" + linkValue[i]);
              k++;
          }
      }

      if(!addParaString.equals(""))
      {
          //计算添加的参数与链接字符串的连接符
          fullLinkString.append(fullLinkString.length()>0?"&":"").append(addParaString);
      }

      return fullLinkString.toString();
  }

}
