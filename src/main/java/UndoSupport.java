import javax.swing.undo.UndoableEditSupport;

/**
 * Sender angrebare endringer videre til lytterne, og holder styr på om noe kan angres eller
 * gjøres om.
 */
public class UndoSupport extends UndoableEditSupport
{
	/**
	 * Both flags start false, since nothing can be undone or redone until an edit has been posted.
	 */
	public boolean mCanUndo = false;
	public boolean mCanRedo = false;
}
