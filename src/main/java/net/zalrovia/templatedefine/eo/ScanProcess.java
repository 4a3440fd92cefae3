/*
 * Keeps one scanner chosen at construction and delegates content retrieval to it.
 */
package net.zalrovia.templatedefine.eo;

import net.zalrovia.templatedefine.compile.NormalScanner;
import net.zalrovia.templatedefine.compile.ViewScanner;

/**
 * 根据模板的访问方式和数据绑定选择扫描器，并取得扫描后的内容
 */

public class ScanProcess {

	I_TemplateScanner scanner = null;

	public ScanProcess(A_TemplateParser parser) throws Exception {
		// View access 'v' or no data binding uses ViewScanner. Only bound, non-view templates use
		// NormalScanner.
		if (parser.getAccessMethod() == 'v' || !parser.isDataBinding())
			scanner = new ViewScanner(parser);
		else
			scanner = new NormalScanner(parser);
		
	}

	public byte[] getContent() throws Exception {
		return scanner.getContent();
	}

}
