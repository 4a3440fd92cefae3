/*
 * Adds no members; it behaves exactly as the inherited ViewTemplateParser.
 */
package net.zalrovia.templatedefine.eo;

public class ExecuteTemplateParser extends ViewTemplateParser
{
}
