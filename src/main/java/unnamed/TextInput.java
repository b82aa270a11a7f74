package unnamed;

/**
 * The character a TextBox shows beside its last line; 0 shows an underscore.
 */
public final class TextInput
{
	public char currentChar;
}
