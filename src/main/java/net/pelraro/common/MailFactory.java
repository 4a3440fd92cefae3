package net.pelraro.common;

import net.pelraro.content.opt.MailStoreDataBase;

/**
 * <p>描述: 邮件工厂</p>
 */
public class MailFactory
{
	
	/**
	 * @function: 获取处理邮件类的实例
	 * <li>1:数据库存放</li>
	 * 其他类型返回null
	 * @param type 存放方式
	 * @return I_MailStore 邮件存放接口
	 * @throws Exception
	 */
	public static I_MailStore getInstance(int type)throws Exception
	{
		I_MailStore mail = null;
		if(type == 1)
		{
			mail = MailStoreDataBase.getInstance();
		}
		return mail;
	}

}
