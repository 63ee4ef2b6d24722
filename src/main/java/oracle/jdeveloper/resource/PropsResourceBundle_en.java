/*
 * Declares no members, so every lookup uses what PropsResourceBundle supplies.
 */
package oracle.jdeveloper.resource;

public class PropsResourceBundle_en extends PropsResourceBundle
{
}
