package app.input;

import android.content.Context;
import android.widget.EditText;

/**
 * This class holds the text that is edited through the input panel.
 *
 */
public class InputEditText extends EditText
{
	/**
	* Overrides the superclass to return true, so this view is treated as a text editor
	*/
    @Override
    public boolean onCheckIsTextEditor ()
    {
    	// Always true, so input methods treat this view as a text editor.
    	return true;
    }
    
	public InputEditText(InputPanel owner, Context context)
	{
		super(context);
		
	}
}//end class
