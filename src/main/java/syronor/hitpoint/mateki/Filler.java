/*
 * Declares an empty class with no fields or methods.
 */
package syronor.hitpoint.mateki;

public class Filler
{
}
