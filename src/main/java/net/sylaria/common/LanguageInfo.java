/*
 * Holds localized message tables indexed first by language row and then by message position. Row 0
 * holds simplified Chinese and row 1 traditional Chinese. getIndex selects the row from the
 * configured language.
 */
package net.sylaria.common;

import net.sylaria.util.Configuration;

public class LanguageInfo {

    /**
     * Gives 1 only when the configured language equals exactly "_BIG5"; any other value, including
     * an empty string, gives 0. A null language makes lang.equals throw a NullPointerException.
     */
    public static int getIndex(){
        int index = 0;
        String lang = Configuration.getInstance().getLanguage();

        if(lang.equals("_BIG5")){
            index = 1;
        }
        return index;
    }

	/**
	 * Both rows must keep the same length and order, because one message index is used for either
	 * language.
	 */
	public static final String LICENSE[][] = {
		{
			"ERROR：读取license许可文件错误",
			"ERROR：非法的license许可文件",
			"ERROR：license许可已经过期",
			"该license许可不能在该机器上使用",
			"license密码校验错误"
		},
		{
			"ERROR：讀取license許可文件錯誤",
			"ERROR：非法的license許可文件",
			"ERROR：license許可已經過期",
			"該license許可不能在該機器上使用",
			"license密碼校驗錯誤"
		}
	};

	/**
	 * Position 0 in each row is an empty string, so the real messages start at position 1.
	 */
	public static final String ErrorMessage[][] = {
		{//简体中文
			"",
			"当前模板不存在",	//TemplateNotExistException
			"系统有可能超时，请重新登录访问",	//PermissionDeniedException
			"当前用户没有访问权限",//PermissionDeniedException
			"当前模板未编译",//TemplateNotExistException
			"系统参数传递错误"//TemplateNotExistException
		},
		{//繁体中文
			"",
			"當前模板不存在",	//TemplateNotExistException
			"系統有可能超時，請重新登錄訪問",	//PermissionDeniedException
			"當前用戶沒有訪問權限",//PermissionDeniedException
			"當前模板未編譯",//TemplateNotExistException
			"系統參數傳遞錯誤"//TemplateNotExistException
		}
	};

	//数据引擎内的显示语句
	public static final String DATA_ENGINE[][] = {
		{
			"当前模板没有定义编辑或提交操作",
			"数据提交失败",
			"成功提交数据"
		},
		{
			"當前模板沒有定義編輯或提交操作",
			"數據提交失敗",
			"成功提交數據"
		}
	};
	//模板引擎内的显示语句
	public static final String TEMPLATE_ENGINE[][] = {
		{
			"部件",			//Exception
			"执行错误！错误信息：",
			"模板显示错误"
		},
		{
			"部件",			//Exception
			"執行錯誤！錯誤信息：",
			"模板顯示錯誤"
		}
	};
}
