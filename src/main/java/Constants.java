/**
 * Declares no members of its own; everything it offers is inherited from Behavior.
 */
public interface Constants
	extends Behavior
{
}
