/**
 * Declares an empty final class with no members and no behavior.
 */
final class SplashLoader
{
}
