/*
 * Holds the program's mutable settings (flags, lengths, paths, colours and a temp directory)
 * behind plain getters and setters, plus a translation lookup. The constructor stores each new
 * instance in the static uberThis, so other code can reach the most recent Prefs without passing
 * it around. tr needs setTranslate and setTranslateEnglish to have supplied bundles first; it then
 * falls back from the chosen bundle to the English one and finally to the key.
 */
import java.awt.Color;
import java.io.File;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Prefs
{
	/**
	 * Set only by the constructor, so it is null until a Prefs is built and then refers to the
	 * last one built.
	 */
	public static Prefs uberThis = null;

	private DSP2 mDSP2                  = null;
	private boolean mMTDStereo          = true;
	private boolean advancedMode		= false;
	private int mKompLen                = 480;
	/**
	 * No method here assigns this field, so getDefAntSpor returns 5.
	 */
	private int mDefAntSpor            = 5;
	private int mLanguage               = 0;
	private String mFileURL              = null;
	private String mHelpURL              = null;
	private File mTempDir               = null;
	private Color mSelectColor          = Utils.mYellow;
	private Color mSporCtrlFGColor      = Utils.mDarkestGrey;
	private Color mSporCtrlBGColor      = Utils.mDarkGrey;
	private Color mSporFGColor          = Utils.mDarkestGrey;
	private Color mSporBGColor          = new Color(.92f, .93f, .97f);
	private Color mSpilleMarkorColor    = Utils.mYellow;
	private Color mMainBGColor          = Utils.mLightestGrey; // Grå
	public Color ampKurveColor = new Color(.4f, .8f, .4f);
	public Color panKurveColor= new Color(.8f, .4f, .4f);	
	private ResourceBundle mMsg         = null;
	private ResourceBundle mEnMsg       = null;
	public int maxArrayLen = 7200000;
	public int maxClipLen = 1920000;
	public Color mEditorBackground = new Color(0.82f, 0.83f, 0.85f);


	public DSP2 getDSP2()
	{
		return mDSP2;
	}

	public boolean getMTDStereo()
	{
		return mMTDStereo;
	}

	public boolean getAdvancedMode() {
		return advancedMode;
	}

	public int getKompLen()
	{
		return mKompLen;
	}

	public int getDefAntSpor()
	{
		return mDefAntSpor;
	}

	public int getLanguage()
	{
		return mLanguage;
	}

	public String getFileURL()
	{
		return mFileURL;
	}

	public String getHelpURL()
	{
		return mHelpURL;
	}

	public File getTempDir()
	{
		return mTempDir;
	}

	public Color getSelectColor()
	{
		return mSelectColor;
	}

	public Color getSporCtrlFGColor()
	{
		return mSporCtrlFGColor;
	}

	public Color getSporCtrlBGColor()
	{
		return mSporCtrlBGColor;
	}

	public Color getSporFGColor()
	{
		return mSporFGColor;
	}

	public Color getSporBGColor()
	{
		return mSporBGColor;
	}

	public Color getSpilleMarkorColor()
	{
		return mSpilleMarkorColor;
	}

	public Color getMainBGColor()
	{
		return mMainBGColor;
	}
	
	/**
	 * Tries the selected bundle, then the English bundle, then returns the key itself, so a
	 * missing entry never reaches the caller as MissingResourceException; a key absent from both
	 * bundles comes back unchanged after two lines are printed to standard output.
	 */
	public String tr(String key)
		{
			try
			{
				return mMsg.getString( key );
			}
			catch( MissingResourceException ex )
			{
				System.out.println( key + " not found. Using english translation instead" );
				try
				{
					return mEnMsg.getString( key );
				}
				catch( MissingResourceException ex2 )
				{
					System.out.println( "Couldn't find english translation either. Using key." );
					return key;
				}
			}
		}

	public void setDSP2(DSP2 p)
	{
		mDSP2 = p;
	}

	public void setMTDStereo(boolean p)
	{
		mMTDStereo = p;
	}

	public void setAdvancedMode(boolean p) {
		advancedMode = p;
	}

	public void setKompLen(int p)
	{
		mKompLen = p;
	}
	
	public void setLanguage(int p)
	{
		mLanguage = p;
	}

	public void setFileURL(String p)
	{
		mFileURL = p;
	}

	public void setHelpURL(String p)
	{
		mHelpURL = p;
	}

	public void setTempDir(File p)
	{
		mTempDir = p;
	}

	public void setSelectColor(Color p)
	{
		mSelectColor = p;
	}

	public void setSporCtrlFGColor(Color p)
	{
		mSporCtrlFGColor = p;
	}

	public void setSporCtrlBGColor(Color p)
	{
		mSporCtrlBGColor = p;
	}

	public void setSporFGColor(Color p)
	{
		mSporFGColor = p;
	}

	public void setSporBGColor(Color p)
	{
		mSporBGColor = p;
	}

	public void setSpilleMarkorColor(Color p)
	{
		mSpilleMarkorColor = p;
	}

	public void setMainBGColor(Color p)
	{
		mMainBGColor = p;
	}

	public void setTranslate(ResourceBundle rb)
	{
		mMsg = rb;
	}

	public void setTranslateEnglish(ResourceBundle rb)
	{
		mEnMsg = rb;
	}

	/**
	 * Package-private, so only classes in the same package can create settings, and each call
	 * replaces uberThis.
	 */
	Prefs()
	{
		uberThis = this;
	}
}
// END class Prefs
