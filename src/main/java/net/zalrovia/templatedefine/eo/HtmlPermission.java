/*
 * Rewrites page HTML so that each input tag carrying a permit attribute is emitted inside a JSP
 * scriptlet that checks per_smartform_permit.isValidAccess with the permit value. getParseContent
 * finds each occurrence and uses findChar to locate the enclosing angle brackets while skipping
 * quoted text. It then copies the content span by span, passing input tags to getCustomButtonHtml
 * and leaving other tags untouched.
 */
package net.zalrovia.templatedefine.eo;

import java.util.ArrayList;
import java.util.Iterator;

import net.sylaria.common.I_HtmlNode;
import net.sylaria.util.SimpleHtmlParser;

/**
 * 为了动态显示是否有权限访问此按钮的功能扩充，
 * 本类专门处理了在带有permit属性的input中的处理等，根据需要生成不同的权限控制写入html代码中
 *
 */


public class HtmlPermission
{
    public static final String PERMIT_ATTR="permit" ;

    public HtmlPermission()
    {
    }

    public String getParseContent(String oriContent)
    {
        ArrayList list=new ArrayList();
        // Spans are collected first as pairs of the < and > positions in document order, and the
        // content is then rebuilt from them in a single pass.
        int pos=oriContent.indexOf(" permit=") ;
        int pointer = 0;
        while(pos!=-1)
        {
            int[] position=new int[2] ;  /*前面一个标志着<,后面的标志着>*/
            // Searches backward from the attribute for the tag's opening bracket, and forward past
            // the attribute name for the closing one.
            position[0]=findChar(oriContent,'<',pos,-1) ;
            position[1]=findChar(oriContent,'>',pos+PERMIT_ATTR.length()+1,1) ;

            /*确保的是一个完整的含有permit属性的标签*/
            if(position[0]!=-1&&position[1]!=-1&&position[1]>position[0])
            {
                list.add(position) ;
            }

            pos=oriContent.indexOf(" permit",pos+PERMIT_ATTR.length()) ;
        }
        if(list.size()>0)
        {
            SimpleHtmlParser shp = new SimpleHtmlParser();
            StringBuffer bufContent = new StringBuffer();
            for(int i=0;i<list.size();i++)
            {
                int[] position=(int[])list.get(i) ;
                String elementHtml = oriContent.substring(position[0],position[1]+1);
                I_HtmlNode _node = shp.parseElement(elementHtml);
                // Only input elements are rewritten; any other tag with permit is copied
                // unchanged.
                if(_node != null && _node.getTagName().equalsIgnoreCase("input"))
                {
                    bufContent.append(oriContent.substring(pointer,position[0]));//第一个元素之前肯定有内容,要考虑最后的情况
                    bufContent.append(getCustomButtonHtml(_node));
                    // pointer marks the first character not yet copied, so each span copies the
                    // text between the previous tag and this one.
                    pointer = position[1] + 1;
                }
                else
                {
                    bufContent.append(oriContent.substring(pointer,position[1] + 1));
                    pointer = position[1] + 1;
                }
                // After the last span, the rest of the content is appended.
                if(i == list.size() - 1)
                    bufContent.append(oriContent.substring(pointer));
            }
            return bufContent.toString();
        }
        else
        {
            return oriContent;
        }
    }

    /*表示从一个随机位置向着前面或着后面查找,-1 表示向前 ,  1 表示向后*/
    private int findChar(String content, char find, int startPos, int direction)
    {
        char temp = (char)0;
        boolean isQuote = false;

        // Steps by direction from startPos and stops at index -1 going backward or at the content
        // length going forward. Each double quote toggles quoted state, so matches inside
        // attribute values are skipped. Returns -1 when no unquoted match is found.
        for(int i = startPos; (direction != -1 || i != -1) && (direction != 1 || i != content.length()); i += direction)
        {
            temp = content.charAt(i);
            if(temp == '"')
            {
                isQuote = !isQuote;
            }
            else if(temp == find && !isQuote)
                return i;
        }

        return -1;
    }

    private String getCustomButtonHtml(I_HtmlNode node)
    {
        StringBuffer htmlBuf = new StringBuffer();
        Iterator it = node.getAttributeNames();
        String permitStr = "";
        while(it.hasNext())
        {
            String name = (String)it.next();
            String value = node.getAttribute(name);
            if(value != null && !name.equals(""))
            {
                if(name.equals("permit"))
                {//目前主要是自定义标签
                    // The permit attribute itself is dropped from the output and becomes the
                    // opening condition.
                    permitStr = "<%if(per_smartform_permit.isValidAccess(\"" + value + "\")){%>";
                }
                else
                {
                    htmlBuf.append(" ").append(name);
                    // A value of $ followed by the attribute's own name, such as $readonly on
                    // readonly, is written as a bare attribute with no value.
                    if(value.equals("$" + name))
                        continue;
                    htmlBuf.append("=\"").append(value).append("\"");
                }
            }
        }
        // If permit was the only attribute, nothing is left here, so no tag is written and only
        // the empty condition remains.
        if(htmlBuf.length() > 0)
            htmlBuf.insert(0,"<" + (node.getTagName())).append(">");
        // The closing scriptlet brace ends the condition, so the tag is only rendered when access
        // is valid.
        if(!permitStr.equals(""))
            htmlBuf.insert(0,permitStr).append("<%}%>");
        return htmlBuf.toString();
    }

}
