/*
 * Groups a path, a constraint path and a value, without behaviour.
 */
package utilities;

public class TriggerInfo
{
    PathInfo path;
    PathInfo constraint;
    String value;

}
