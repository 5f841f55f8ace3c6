import java.util.LinkedList;

import javax.swing.JComboBox;

/**
 * Editoren for alle lydalgoritmene: en slider for hver parameter med omraade og en combo
 * for hver indeks-parameter (valgene fra noekkelen &lt;lydklasse&gt;_&lt;parameternavn&gt;).
 * Kurvene vises for alle algoritmer unntatt LydBasis.
 */
class LydEditor extends Editor
{
	LydEditor(Lyd pLyd, Prefs pPrefs)
	{
		super(pLyd, pPrefs, !(pLyd instanceof LydBasis));
	}

	// Kalles fra Editor-konstruktoren, foer feltene her er satt
	void leggTilParametre()
	{
		LinkedList liste = getLyd().getParameterListe();
		for (int i = 0; i < liste.size(); i++)
		{
			Parameter p = (Parameter) liste.get(i);
			// Min below max gives a slider. Equal values mark an index parameter, which gets a
			// combo.
			if (p.getMin() < p.getMax())
			{
				mAlgPanel.leggTilSlider(p, true);
			}
			else
			{
				String valg = mPrefs.tr(getLyd().getClass().getName() + "_" + p.getName());
				mAlgPanel.leggTilCombo(p, valg.split(","));
			}
		}
	}

	/** Kopierer hver slider og combo inn i lyden. */
	void paramTilLyd()
	{
		LinkedList liste = getLyd().getParameterListe();
		for (int i = 0; i < liste.size(); i++)
		{
			String navn = ((Parameter) liste.get(i)).getName();
			DoubleJSlider s = mAlgPanel.finnSlider(navn);
			// Each parameter has either a slider or a combo, and the lookup for the other returns
			// null.
			if (s != null) getLyd().setParameter(navn, s.getDoubleValue());
			JComboBox c = mAlgPanel.finnCombo(navn);
			// The combo's selected index is stored as the parameter value.
			if (c != null) getLyd().setParameter(navn, c.getSelectedIndex());
		}
	}

	void ekstraSliderFunk(double pVal)
	{
		System.out.println("LydEditor.ekstraSliderFunk:" + pVal);
		paramTilLyd();
	}

	void visHjelp() {}
}
