import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

public class LydMelodigenerator extends Lyd {
    @Override
    public String getAlg() {
	return mPrefs.tr("Lyd_algkomp_navn");
    }

    @Override
    public int getType() {
	return 1;
    }

    // Grenser for noter og kurveverdier
    final int minNote = 12; 	// Laveste tillatte note
    final int maxNote = 96; 	// Høyeste tillatte note
    final double minSpred = 1.0;	// Minste spredning
    final double maxSpred = 84.0;	// Største spredning
    final double minOffset = 12.0;
    final double maxOffset = 96.0;
    
    // Konstruktør
    LydMelodigenerator(Lyd forrige, String teksthode, Prefs prefs) {
	super(forrige, teksthode, prefs);
    }

    // Denne lyden beregnes alltid på nytt
    public boolean isParamEndret() { return true; }

    // Override setKurver og sett inn nødvendige kurver
    protected void setKurver() {
	final Color TEMPO_COLOR = Color.red;
	final Color SPRED_COLOR = Color.green;
	final Color OFFSET_COLOR = Color.blue;
           
	Kurve tempoKurve = new Kurve(mPrefs.tr("Lyd_algkomp_krv_tempo"),
				     0, 1, mUndoSupport);
	tempoKurve.leggTil(0, 0.88);
	tempoKurve.leggTil(getVarighet(), 0.6);
	tempoKurve.setColor(TEMPO_COLOR);
	mKurveListe.add(tempoKurve);

	Kurve spredKurve = new Kurve(mPrefs.tr("Lyd_algkomp_krv_spredning"),
				     minSpred, maxSpred, mUndoSupport);
	spredKurve.leggTil(0, 7);
	spredKurve.leggTil(getVarighet(), 5);
	spredKurve.setColor(SPRED_COLOR);
	mKurveListe.add(spredKurve);

	Kurve offsetKurve = new Kurve(mPrefs.tr("Lyd_algkomp_krv_tillegg"), minOffset, maxOffset, mUndoSupport);
	offsetKurve.leggTil(0, 59);
	offsetKurve.leggTil(getVarighet(), 54);
	offsetKurve.setColor(OFFSET_COLOR);
	mKurveListe.add(offsetKurve);

	setParamEndret(true);

    }

    // Override setParametre og sett inn nødvendige parametre
    protected void setParametre() {
	Parameter p;
	p = new Parameter("AlgIdx", 0);
	mParameterListe.add(p);

	p = new Parameter("ScaleIdx", 0);
	mParameterListe.add(p);
	
	setParamEndret(true);
    }

    // Returnerer et heltall i intervallet 0,1,2,...,maxverdi -1
    int intRandom(int maxverdi) {
	return (int)(maxverdi * Math.random());
    }
    
    // Returnerer en tilfeldig, vektet notelengde skalert med tempo
    double getDuration(double tempo) {
	// Pairs of (length, count); the counts add up to 18, so deltaListe is filled to j = 18 and 200
	// leaves room to spare.
	double[] durations = {1, 3,		// Hver verdi følges av ...
			      0.5, 3,		// ... antallet ganger den
			      0.25, 3,		// skal forekomme i
			      0.125, 2,		// den vektede listen
			      1./3, 4,
			      1./6, 1,
			      1./12, 2};
	double[] deltaListe = new double[200]; // Rommer alle forekomstene over
	int j = 0;
	// Bygg opp vektet liste over varigheter
	for (int i=0; i<durations.length; i++) {
	    for (int k=0; k < (int)durations[i+1]; k++) {
		deltaListe[j++] = durations[i];
	    }
	    // Skips the count entry, so i always lands on a length and durations.length must stay
	    // even.
	    i++;
	}

	// With tempo 1 the lengths come out as 4, 2, 1, 0.5, 4/3, 2/3 or 1/3 seconds; only the first j
	// slots are drawn from.
	return tempo * 4 * deltaListe[intRandom(j)];
    }

    // Gir en pause i en av ti tilfeller, ellers ingen pause
    double getPause(double tempo) {
	// 90 percent of notes get no pause, and the rest get a quarter of a weighted duration.
	if (Math.random() < 0.9) return 0.0;

	return getDuration(tempo) / 4;
    }

    
    float sound_frequency = 440f; // hertz
    int[] scale = new int[12]; // Vekt for hver av de tolv tonene

    public void setScale(int[] scale) {
	System.out.print("Setter skala ");
	for (int i=0; i<12; i++) {
	    System.out.print(scale[i] + " ");
	}
	// Keeps the caller's array rather than a copy, and scale must hold at least 12 entries for the
	// loop above.
	this.scale = scale;
	System.out.println();
    }
    

    public void setScale(int scala0, int scala1, int scala2, int scala3,
			 int scala4, int scala5, int scala6, int scala7,
			 int scala8, int scala9, int scala10, int scala11) {
	int[] scala = {scala0, scala1, scala2, scala3, scala4, scala5,
		       scala6, scala7, scala8, scala9, scala10, scala11};
	setScale(scala);
    }

    // Note til frekvens: f(note) = c * exp(d * note),
    // der note 0 gir c hertz og tolv halvtoner opp dobler frekvensen
    public double noteToFreq(int note) {
	// c is the frequency of note 0, and d is ln(2)/12, so every 12 steps doubles the frequency.
	double c = 8.17579891564;
	double d = 0.057762265;

	return c * Math.exp(d * note);
    }
    
    public double noteToFreq(int pitch, int octave) {
    	// For example, pitch 9 in octave 4 gives note 57.
    	return noteToFreq(octave * 12 + pitch);
    }

    public static double log2(double num){
	return ( Math.log(num) / Math.log(2));
    }
    
    public int freqToNote(double hertz) {
	// 440 hertz tilsvarer note 57
	return ((int)(12*log2(hertz/440.0))) + 57;
    }

    // Velger en tilfeldig note mellom grensene gitt av spred og offset,
    // vektet etter hvor mange ganger hver tone forekommer i skalaen
    public double getWeightedNote(double spred, double offset) {
	// The notes that can be picked run from sound_frequency*2^(offset-spred) up to
	// sound_frequency*2^(offset+spred).
	double start_factor = Math.pow(2d, offset-spred);
	double stop_factor = Math.pow(2d, offset+spred);
	int start_val = freqToNote(sound_frequency * start_factor);
	int stop_val = freqToNote(sound_frequency * stop_factor);
	// Ensures at least one note is in range, so the candidate array is never empty.
	if (stop_val <= start_val) stop_val = start_val + 1;

	// Vekt skalaen mot gyldige noteverdier
	int i = 0;
	// Allows up to 10 entries per note, so no weight in scale may be above 10.
	int[] candidateNotes = new int[(stop_val-start_val) * 10];
	for (int noteindex = start_val; noteindex < stop_val; noteindex++) {
	    int notestep = (noteindex) % 12;
	    int antall_ganger = scale[notestep];
	    if (antall_ganger > 0) {
		while(antall_ganger-- > 0) {
		    candidateNotes[i++] = noteindex;
		}
	    }
	}
	// If every note in range has weight 0, i is 0 and index 0 is read, which is the default 0 in
	// the array.
	int tmpnote = candidateNotes[intRandom(i)];
	System.out.println("Note: " + tmpnote + ", chroma: " + tmpnote % 12 );
	// Returned as a ratio relative to twice sound_frequency, the same scale mapTonal returns.
	return noteToFreq(tmpnote) / (sound_frequency * 2);
    }

    // Finner frekvensen i skalaen som ligger nærmest
    public double mapTonal(double frq) {
	// frq comes in as a ratio and is turned into hertz here.
	frq *= sound_frequency;
	// The starting value only needs to be farther away than any real match; the search covers 20
	// octaves of notes with nonzero weight.
	double bestMatch = 100000;
	for (int oktav=0; oktav<20; oktav++) {
	    for (int i=0; i<12; i++) {
		if (scale[i] > 0) {
		    double tempMatch = noteToFreq(i, oktav);
		    if ( Math.abs(frq - tempMatch) < Math.abs(frq - bestMatch)) {
			bestMatch = tempMatch;
		    }
		}
	    }
	}
	return bestMatch / (sound_frequency * 2);
    }
 
    
    public void lagLyd() {
	System.out.println("LydAlgKomp.lagLyd");

	int tmpIdx = (int)getParameter("ScaleIdx").getVal();

	// Vekter for de tolv tonene i hver av de valgbare skalaene
  	int[][] scalaen = {{6,0,2,0,3,4,0,5,0,3,0,2},
			   {3,0,1,0,2,0,1,0,2,0,1,0},
			   {5,0,1,3,0,1,4,0,1,3,0,1},
			   {4,3,0,0,2,2,0,3,2,0,0,2},
			   {4,0,0,3,0,2,2,3,0,0,2,2},
			   {3,2,2,2,2,2,2,2,2,2,2,2} };
	// ScaleIdx must be in the range 0 to 5, or the array index throws.
	setScale(scalaen[tmpIdx]);

	// Tilstand for de ulike algoritmene
	double index = 0;	// Brownsk bevegelse
	double h = 0.5;		// Logistisk avbildning
	// The bit pattern runs in multiples of 50; new_bitstring/50 is integer division, giving 0 or
	// 1.
	long bitstring = 50;	// Deterministisk kaos

 	double spred = 0;
 	double offset = 0;

	Kurve tempoKurve = getKurve(mPrefs.tr("Lyd_algkomp_krv_tempo"));
	Kurve spredKurve = getKurve(mPrefs.tr("Lyd_algkomp_krv_spredning"));
	Kurve offsetKurve = getKurve(mPrefs.tr("Lyd_algkomp_krv_tillegg"));

	short[] gamleSamples = mInnLyd.getSamples();
	short[] samples = getEmptySamples();

	double spread_factor = 5.0;

	// Framdriftsvariable
	double varighetSt = 0; // Hvor vi befinner oss nå
	double tone = 0;

	while (varighetSt < mVarighet && !Thread.currentThread().isInterrupted()) {
	    // Avlesninger fra kurver
	    double tempo = tempoKurve.getValue(varighetSt);
	    spred = spredKurve.getValue(varighetSt);
	    offset = offsetKurve.getValue(varighetSt);

	    // Read on each note, so a change to AlgIdx while computing takes effect on the next note.
	    int algIdx = (int)getParameter("AlgIdx").getVal();

	    System.out.println("gas: " + gasdev());

	    switch (algIdx) {
	    case 0:
		tone = getWeightedNote(spred, offset);
		break;

	    case 1:
        	// Tilfeldig, normalfordelt
        	tone = gasdev() * spred/spread_factor + offset;
        	break;

	    case 2:
        	// Brownsk bevegelse    	
        	tone = index + offset;
        	index += gasdev()/10;
        	// Keeps the walk within plus or minus spred around offset.
        	if (index < -spred) index = -spred;
        	if (index > spred) index = spred;
        	break;

	    case 3:
        	// Deterministisk kaos
        	long new_bitstring = 0;
        	long next_bit = 50;
        	double fradrag = (1.0/32d);
        	// next_bit goes 50, 25, 12, 6, 3, 1. Each bit flips with a chance that doubles every
        	// step, starting at 1/32.
        	while (next_bit >= 1) {
        	    long tmp_bit = bitstring / next_bit;
        	    if (tmp_bit == 1) bitstring -= next_bit;
        	    if (Math.random() < fradrag) tmp_bit = 1-tmp_bit;
        	    new_bitstring += tmp_bit * next_bit;
        	    next_bit /= 2;
        	    fradrag*=2;
        	}
        	tone = (new_bitstring/50 - 1)*spred + offset;
        	bitstring = new_bitstring;
        	break;
		
	    case 4:
        	// Logistisk avbildning
        	h=(0.6*varighetSt/mVarighet + 3.4)*h*(1-h);
        	tone = (2*h - 1)*spred+offset;
        	break;
        } // Ende switch algIdx

	    // Algoritmene utenom den første gir tonen som eksponent
	    double forhold = tone;
	    if (algIdx > 0) {
		// After this, forhold is a frequency ratio for every algorithm; tone keeps the
		// exponent for an AlgIdx outside 0 to 4, which reuses it.
		forhold = Math.pow(2d, tone);
	    }
	    // The tempo curve can be as low as 0, and 1/tempo is then infinite, which makes the loop
	    // end.
	    double toneVarighet = getDuration(1/tempo);
	    double tonePause = getPause(1/tempo);

	    transpo(gamleSamples, samples, varighetSt,
		    (algIdx == 0 ? forhold : mapTonal(forhold)), toneVarighet);
	    // Time always moves forward by at least the shortest duration, so the loop ends.
	    varighetSt += toneVarighet + tonePause;
	    report ( varighetSt / mVarighet );
	}

	setSamples(samples);
	// Informer GUI-tråden
	setParamEndret(false);
	setChanged();
	notifyObservers();
    }
    
    // Transponer samplene med lineær interpolasjon, og ton ut slutten av noten
    private void transpo(short[] inSample, short[] ut, double tidsPunkt, double amount, double len) {
	int inPrevIdx = 0;
	double fraction = 0.0;
	double frac_diff = 0.0;
	double diff = 0.0;
	double ampRetter=1.0;

	// The end is limited to the output length, so the writes stay in bounds.
	long maxSample = (long)((tidsPunkt + len) * mSampleRate);
	
	// Beskytt oss mot indeksoverflyt
	if (maxSample >= mNSamples) {
	    maxSample = mNSamples - 1;
	}
	
	// amount is the read speed in input samples per output sample, for example 2 gives an octave
	// up.
	for (int ut_idx = (int) (mSampleRate * tidsPunkt); ut_idx<maxSample; ut_idx++ ) {
	    inPrevIdx = (int) fraction;

	    if (inPrevIdx<0) {
		ut[ut_idx] = inSample[0];
	    } else {
		if (inPrevIdx >= inSample.length-1) {
		    // Keeps inPrevIdx+1 inside the input, so reading past the end holds the last pair of
		    // samples.
		    inPrevIdx = inSample.length - 2;
		}
		frac_diff = Math.min(fraction - inPrevIdx, 1.0);
		// Find the sample difference and add a fraction
		diff = (double)inSample[inPrevIdx + 1] - (double)inSample[inPrevIdx];

		// Interpolate directly
		ut[ut_idx] = (short)(inSample[inPrevIdx] + frac_diff * diff);
	    }

	    // Ton ut de siste 1000 samplene
	    if (ut_idx > maxSample - 1000) {
		ut[ut_idx] = (short)(ut[ut_idx] * ampRetter);
		ampRetter *= 0.99;
	    }
	    
	    fraction += amount; 
	}
    }

    private long gasdev_iset=0;
    private double gasdev_gset=0.0;

    private double gasdev() {
	// Normalfordelt tilfeldig tall (polar Box-Muller), to om gangen
	if (gasdev_iset==0) {
	    double rsq, v1, v2;
	    do {
		v1 = 2.0*Math.random() - 1.0;
		v2 = 2.0*Math.random() - 1.0;
		rsq=v1*v1+v2*v2;
	    } while (rsq >= 1.0 || rsq == 0.0);
	    double fac=Math.sqrt(-2.0*Math.log(rsq) / rsq);
	    gasdev_gset=v1*fac;
	    gasdev_iset=1;
	    return v2*fac;
	} else {
	    gasdev_iset=0;
	    return gasdev_gset;
	}
    }

    // Lineær skalering fra ett intervall til et annet
    public static double scale(double oldval, double oldmin, double oldmax, double newmin, double newmax) {
	// oldmin and oldmax must differ, or the division by zero gives infinity or NaN.
	return newmin + (oldval - oldmin) * (newmax - newmin) / (oldmax - oldmin);
    }


    // Tonegrenser for hver rute i rutenettet
    int[] minBounds = new int[16];
    int[] maxBounds = new int[16];

    void makeBounds() {
	double prevX = 0.0;
	Kurve grense1 = getKurve(mPrefs.tr("Lyd_algkomp_krv_spredning"));
	Kurve grense2 = getKurve(mPrefs.tr("Lyd_algkomp_krv_tillegg"));

	for (int i=0; i < gridLength; i++) {
	    double v1 = grense1.getValue((prevX + grid[i])/2);
	    double v2 = grense2.getValue((prevX + grid[i])/2);

	    // The names look reversed: maxBounds comes from offset minus half the spread, and
	    // minBounds from offset plus half.
	    maxBounds[i] = Math.min(maxNote, (int)v2 - (int)v1/2);
	    minBounds[i] = Math.max(minNote, (int)v2 + (int)v1/2);
	    if (maxBounds[i] == minBounds[i]) {
		maxBounds[i] = minBounds[i]-1;
	    }

	    prevX = grid[i];
	}
    }
    
    int gridLength = 0;
    double[] grid = new double[16]; // Startstørrelse, dobles ved behov
    
    private void setGridVal(int gridindeks, double tegnval) {    	
	// Grows the grid by doubling it. The bound arrays are made again without copying, because
	// makeBounds fills them again.
	if (gridindeks >= grid.length) {
	    int tempsize = grid.length;
	    double[] tempgrid = new double[tempsize * 2];
	    System.arraycopy(grid, 0, tempgrid, 0, tempsize);
	    grid = tempgrid;
	    minBounds = new int[tempsize * 2];
	    maxBounds = new int[tempsize * 2];
	}

	grid[gridindeks] = tegnval;
    }

    // Gjør om tempo til rutestørrelse (sekunder)
    private double tempoToDuration(double tempo) {
	int resol = 2; 
	if (tempo == 0) {
	    // A tempo of 0 would divide by zero, so a tenth of the duration is used instead.
	    return mVarighet / 10;
	} else {
	    return resol / tempo;
	}
    }

    private double getTempo(Kurve tempokrv, double timeX) {
	// Maps curve values from 0 to 1 onto 0.01 to 16 beats per 2 seconds.
	return scale(tempokrv.getValue(timeX), 0, 1, 0.01, 16);
    }


    // Bygger rutenettet av slagtider ut fra tempokurven
    void makeGrid(int resolution) {
	gridLength = 0;
	int timeI = 0;
	double beat = 0;

	Kurve tempoKurve = getKurve(mPrefs.tr("Lyd_algkomp_krv_tempo"));

	while (true) {
	    double tempo = getTempo(tempoKurve, beat);
	    // Looks at the tempo a little ahead and halves it. The loop stops only once beat reaches
	    // mVarighet.
	    double tempo2 = getTempo(tempoKurve, beat+tempoToDuration(tempo)+tempo) / 2;

	    if (tempo2 != 0) { 
		beat += tempoToDuration(tempo2);
		timeI = (int) scale(beat, 0, mVarighet, 0, resolution);
	    } else {
		++timeI;
		beat = scale(timeI, 0, resolution, 0, mVarighet);
	    }

	    if (beat >= mVarighet) break;

	    setGridVal(gridLength++, beat);
	}
    }

        
    double mapToGrid(double timeX){
    	double prevX = 0;

    	for (int i=0; i < gridLength; i++) {
    		if (timeX == grid[i]) {
    			return timeX;
    		} else if (timeX < grid[i] && timeX > prevX) {
    			return grid[i];
    		}
    		prevX = grid[i];
    	}

    	// Needs gridLength > 0, or the index is -1.
    	return grid[gridLength - 1];
    }


    int timeToX(double timeX, int b) {
	return (int)scale(timeX, 0.0, mVarighet, 0, b);
    }
            
    // Omregning mellom y-koordinat og note i en tegneflate med høyde h
    int yToNote(int y, int h) {
	return (int)scale(y, h, 0, minNote, maxNote);
    }


    int noteToY(int note, int h) {
	return (int)scale(note, minNote, maxNote, h, 0);
    }
            

    void paintToneBoundaries(Graphics g, int b, int h) {
	int yMin;
	int yMax;
	double prevX = 0.0;
	double showX;
	int x1;
	int x2;

 	for (int gridIx = 0; gridIx < gridLength; gridIx++) {
 	    // gridIx never equals gridLength here, so grid[gridIx] is always used.
 	    showX = (gridIx == gridLength ? mVarighet : grid[gridIx]);
        		
 	    x1 = timeToX(prevX, b);
 	    x2 = timeToX(showX, b);

    		yMin = noteToY(minBounds[gridIx], h);
    		yMax = noteToY(maxBounds[gridIx], h);
    		
    		// Shades above the lower bound; the next fill shades below the upper bound.
    		g.fillRect(
			   x1, 0,
			   x2 - x1,
			   yMin - 0);
		
    		g.fillRect(
			   x1, yMax,
			   x2 - x1,
			   h-yMax);

    		prevX = showX;
    	}
    }
            
    void paintTempoGrid(Graphics g, int b, int h) {

	for (int gridIx = 0; gridIx < gridLength; gridIx++) {
	    int beatPos = (int) scale(grid[gridIx], 0, mVarighet, 0, b);
	    g.drawLine(beatPos, 0, beatPos, h);
	}
    }


	
    // Tegner en linje per note, grønn for toner i skalaen, tykk ved hver oktav
    void paintNoteGrid(Graphics2D g2, int b, int h) {
	int notedist;

 	BasicStroke tykkStrek = new BasicStroke(3.5f);
 	BasicStroke tynnStrek = new BasicStroke(1f);
 	g2.setStroke(tynnStrek);

	for (int i=minNote; i<maxNote; i++) {
	    if (scale[i % 12] > 0) {
	       	g2.setPaint(Color.green);
	    } else {
		g2.setPaint(Color.black);
	    }

	    notedist = i % 12;
	    if (notedist == 0) {
		g2.setStroke(tykkStrek);
		g2.drawLine(0, noteToY(i, h), b, noteToY(i, h));
		g2.setStroke(tynnStrek);
	    } else {
		g2.drawLine(0, noteToY(i, h), b, noteToY(i, h));
	    }
	}
    }
	
    void paintMelodiGeneratorStuff(Graphics2D g2, int b, int h) {
	// The bounds are worked out before the grid is rebuilt, so they use the grid from the last
	// paint.
	makeBounds();
     		
	AlphaComposite compo = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f);

	g2.setPaint(Color.black);
	g2.setComposite(compo);

	paintToneBoundaries(g2, b, h);
	// The grid resolution is the drawing width in pixels.
	makeGrid(b);
	paintTempoGrid(g2, b, h);
    	paintNoteGrid(g2, b,h);
    }
}
