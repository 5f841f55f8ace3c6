import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * 16-bits samplelager for en lyd (Lyd bruker kanal 0), med en min/maks-topptabell per blokk
 * av mBlokk rammer til tegning. Lesing utenfor bufferen gir nuller, skriving utenfor blir borte.
 */
public class MyAudioFileBuffer
{
	/**
	 * Block size for the peak table: a channel of n frames gets (n + 31) / 32 entries, so the last
	 * block may be short.
	 */
	private static final int mBlokk = 32;

	private short[][] mData = null;
	float mSrate = 44100f;
	private int mSkrevet = 0;       // rammen etter den siste som er skrevet
	private short[][] mMin = null;  // topptabellen, per kanal og blokk
	private short[][] mMax = null;

	/** Når true holder hver skriving topptabellen oppdatert. */
	public boolean updatePeaks = true;

	public MyAudioFileBuffer(AudioFileInfo afi)
	{
		mSrate = afi.srate;
		if (afi.mSamples != null)
		{
			mData = afi.mSamples;
			// Samples loaded from a file count as written, so setRemainingDataEmpty leaves them
			// alone.
			mSkrevet = afi.nFrames;
		}
		else mData = new short[afi.channels][afi.nFrames];
		// Peaks are built here even when updatePeaks is false.
		generateNewPeaks();
	}

	public short[] getChannelData(int ch)
	{
		return mData[ch].clone();
	}

	/** En kopi av rammene start..end-1. */
	public short[] getChannelData(int ch, int start, int end)
	{
		short[] ret = new short[end - start];
		getChannelData(ret, 0, ch, start, end);
		return ret;
	}

	public void getChannelData(short[] dst, int ch, int start, int end)
	{
		getChannelData(dst, 0, ch, start, end);
	}

	/** Kopierer rammene start..end-1 til dst fra dstOffset. */
	public void getChannelData(short[] dst, int dstOffset, int ch, int start, int end)
	{
		short[] d = mData[ch];
		for (int i = start; i < end; i++)
			dst[dstOffset + i - start] = (i >= 0 && i < d.length) ? d[i] : 0;
	}

	/** Erstatter hele kanalen med en kopi av d. */
	public void setChannelData(int ch, short[] d)
	{
		mData[ch] = d.clone();
		// mSkrevet only ever grows. Replacing a channel with a shorter one does not lower it.
		mSkrevet = Math.max(mSkrevet, d.length);
		if (updatePeaks) generateNewPeaks();
	}

	/** Skriver hele d fra ramme offset. */
	public void setChannelData(int ch, short[] d, int offset)
	{
		setChannelData(ch, d, offset, offset + d.length);
	}

	/** Skriver d[0..end-start) til rammene start..end-1. */
	public void setChannelData(int ch, short[] d, int start, int end)
	{
		short[] data = mData[ch];
		int fra = Math.max(start, 0);
		int til = Math.min(end, data.length);
		// Only frames 0..length-1 are written. fra - start skips the part of d that lies before
		// frame 0. For example, start = -3 and end = 5 copies d[3..7] to frames 0..4.
		if (til > fra) System.arraycopy(d, fra - start, data, fra, til - fra);
		mSkrevet = Math.max(mSkrevet, til);
		if (updatePeaks) oppdaterTopper(ch, fra, til);
	}

	/** Nuller rammene etter den siste som er skrevet. */
	public void setRemainingDataEmpty()
	{
		for (int ch = 0; ch < mData.length; ch++)
		{
			short[] data = mData[ch];
			for (int i = mSkrevet; i < data.length; i++) data[i] = 0;
			if (updatePeaks) oppdaterTopper(ch, mSkrevet, data.length);
		}
	}

	/** Bygger topptabellen for alle kanaler på nytt. */
	public void generateNewPeaks()
	{
		short[][] min = new short[mData.length][];
		short[][] max = new short[mData.length][];
		for (int ch = 0; ch < mData.length; ch++)
		{
			// Rounds up: 100 frames gives 4 blocks.
			int n = (mData[ch].length + mBlokk - 1) / mBlokk;
			min[ch] = new short[n];
			max[ch] = new short[n];
		}
		// The new arrays are installed before filling, so oppdaterTopper sees a table sized for
		// the current data.
		mMin = min;
		mMax = max;
		for (int ch = 0; ch < mData.length; ch++)
			oppdaterTopper(ch, 0, mData[ch].length);
	}

	private void oppdaterTopper(int ch, int fra, int til)
	{
		short[] data = mData[ch];
		short[] min = mMin[ch];
		short[] max = mMax[ch];
		// A channel that has grown past its table rebuilds the whole table and returns.
		if (min.length * mBlokk < data.length)
		{
			generateNewPeaks();
			return;
		}
		// Widened to whole blocks: fra = 40 and til = 70 recompute blocks 1 and 2, which cover
		// frames 32..95.
		for (int b = fra / mBlokk; b * mBlokk < til; b++)
		{
			short lo = Short.MAX_VALUE, hi = Short.MIN_VALUE;
			int slutt = Math.min((b + 1) * mBlokk, data.length);
			for (int i = b * mBlokk; i < slutt; i++)
			{
				if (data[i] < lo) lo = data[i];
				if (data[i] > hi) hi = data[i];
			}
			min[b] = lo;
			max[b] = hi;
		}
	}

	/**
	 * Tegner kanal ch som min/maks per pikselkolonne fra topptabellen, inn i boksen (x1,y1)-(x2,y2).
	 * Hele lyden strekkes over fraX..tilX, og bare kolonnene innenfor boksen tegnes.
	 *
	 * @param bolgeFarge fargen på bølgen
	 * @param bakFarge   fargen boksen fylles med når fyllBakgrunn er satt
	 * @param marg       antall piksler som holdes fri øverst og nederst i boksen
	 * @param fyll       true: en strek fra min til maks i hver kolonne; false: bare omrisset
	 * @param fyllBakgrunn true: boksen fylles med bakFarge først
	 * @param forsterkning vertikal forsterkning, 1 = full skala fyller boksen
	 */
	public void paintWave(Graphics2D g, Color bolgeFarge, Color bakFarge, int ch,
						  int x1, int y1, int x2, int y2, int fraX, int tilX,
						  int marg, boolean fyll, boolean fyllBakgrunn, float forsterkning)
	{
		if (fyllBakgrunn)
		{
			g.setPaint(bakFarge);
			g.fill(new Rectangle2D.Double(x1, y1, x2 - x1, y2 - y1));
		}
		short[] min = mMin[ch];
		short[] max = mMax[ch];
		int n = mData[ch].length;
		if (n == 0 || tilX <= fraX) return;

		double midt = (y1 + y2) / 2.0;
		double halv = (y2 - y1) / 2.0 - marg;
		double topp = y1 + marg, bunn = y2 - marg;
		g.setPaint(bolgeFarge);
		double forrigeMin = 0, forrigeMax = 0;
		boolean forste = true;
		for (int px = Math.max(x1, fraX); px < Math.min(x2, tilX); px++)
		{
			// Maps the column to frames f0..f1-1 of the whole sound. The product is computed in
			// long so large n times width does not overflow. For example, n = 44100 over 441
			// pixels gives frames 0..99 for the first column.
			int f0 = (int) ((long) (px - fraX) * n / (tilX - fraX));
			int f1 = (int) ((long) (px + 1 - fraX) * n / (tilX - fraX));
			int b0 = f0 / mBlokk;
			// When a column is narrower than one frame, f1 - 1 < f0, so the block of f0 is still
			// used. In the example above, blocks 0..3 are read.
			int b1 = Math.max(f1 - 1, f0) / mBlokk;
			short lo = Short.MAX_VALUE, hi = Short.MIN_VALUE;
			for (int b = b0; b <= b1 && b < min.length; b++)
			{
				if (min[b] < lo) lo = min[b];
				if (max[b] > hi) hi = max[b];
			}
			// No block was in range (past the end of the table), so the column is skipped and the
			// outline bridges over it.
			if (lo > hi) continue;
			// Screen y grows downward, so positive samples are drawn above midt. With forsterkning
			// 1, sample 32767 lands almost at topp. Clamping keeps larger gains inside the
			// margins.
			double yMax = Math.max(topp, Math.min(bunn, midt - hi * forsterkning / 32768.0 * halv));
			double yMin = Math.max(topp, Math.min(bunn, midt - lo * forsterkning / 32768.0 * halv));
			if (fyll)
				g.draw(new Line2D.Double(px, yMax, px, yMin));
			else if (!forste)
			{
				g.draw(new Line2D.Double(px - 1, forrigeMax, px, yMax));
				g.draw(new Line2D.Double(px - 1, forrigeMin, px, yMin));
			}
			forrigeMin = yMin;
			forrigeMax = yMax;
			forste = false;
		}
	}
}
