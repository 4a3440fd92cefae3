/*
 * Contract for scanners that return a template's scanned content as bytes.
 */
package net.zalrovia.templatedefine.eo;

public interface I_TemplateScanner {

	public byte[] getContent() throws Exception;

}
