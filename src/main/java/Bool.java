/**
 * Et boolsk flagg som kan endres av den som får det.
 */
public class Bool
{
	/**
	 * The field is public and mutable, so a callee can hand a value back through it.
	 */
	public boolean value;

	public Bool(boolean value)
	{
		this.value = value;
	}
}
