/*
 * Removes capillary-induced stripes from a single sagittal image or, after conversion to cylinder
 * coordinates, from every slice of a volume. The stripe program parses its options, crops and
 * thresholds the data into a wall mask, and grows the region enclosed by the wall from a centroid
 * seed. It then locates the wall in the first and last rows of each image. xCapillary22 uses
 * straigthenLines and straigthen to warp each image so that those wall points lie on vertical
 * columns, runs a wavelet stripe filter, and warps back with the same points. xnCapillary1 instead
 * writes a volume in which every voxel outside the capillary interior is set to the minimum value
 * of the cropped volume.
 */
package xjava.reko;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.filter.xStripes;
import xjava.morph.xMorphOps;
import xjava.polyfit.xPolyfit2Df;
import xjava.polyfit.xTransformFuncF;
import xjava.region.xRegGrow2D;
import xjava.utilities.xArgs;
import xjava.utilities.xInputArgs;
import xjava.utilities.xMinMax;

/**
* This program is for the correction of ring artifacts evoked by a glass capillary containing the material that is being investigated.  In a sagital view both, glass capillary as well as evoked ring artefacts are transformed to vertical stripes.  However, since the glass capillary is not necessarily perfectly vertical, and since its diameter tapers off from down to top, those stripes are neither vertical nor dont show uniform directions in the same slice.  Stripes removal in the sagital view thus requires previous transformation to achieve uniformly vertical stripes.  The program handles either single sagital images, or complete 3D volumes.  The top and bottom capillary location is detected and the transformation interpolated between top and bottom side of the capillary.
<br> 
<br>The process performs after the following scheme:
<br>
<br>2D:
<br>1. read image (sagital slice of capillary)
<br>2. crop from inside and outside if required
<br>3. threshold capillary
<br>4. remove islands in capillary mask if required
<br>5. create mask inside capillary
<br>6. mark inner boundaries of capillary
<br>7. transform to straight capillaries
<br>8. remove stripes
<br>9. backtransform
<br>A. write new image to file
<br>
<br>3D:
<br>1. 3D read image volume (glass capillary with a substance inside)
<br>2. circular crop from inside and from outside to constrict the capillary region
<br>3. threshold capillary
<br>4. remove islands in capillary mask if required
<br>5. create mask inside capillary
<br>6. convert volume from cartesian to cylinder coordinates
<br>7. convert capillary mask from cartesian to cylinder coordinates
<br>8. detect capillary boundaries in the top and bottom images
<br>9. transform to straight capillaries
<br>A. filter for stripe removal
<br>B. backtransform
<br>C. write new volume to file
<br>
*/
public class xznCapillary{

  /**
   * Delegates all work to xnCapillary2 and passes the command line unchanged.
   */
  public static void main(String[] argv){
    xnCapillary2(argv);
  }
	
  // removes capillary stripes from a single sagital image or from a whole volume
  public static void xnCapillary2(String[] argv){
   // Every Throwable raised below, checked or not, is caught at the end and rethrown unchanged
   // through sneakyThrow, so this method needs no throws clause.
   try{
	// input, output
    String inPath = null;
    String outputPath = null;
    String preamble = "x";
	// threshold range to create a mask for the capillary
    double thresLow = 0, thresHigh = Double.MAX_VALUE;
	// crop capillary from inside and outside
    double inRad = 0, outRad = 0;
    // ssx and ssy shift the centre of the circular crop, but only in the volume branch; the 2D
    // crop works on columns and ignores them.
    int ssx = 0, ssy = 0;
	// remove masked islands smaller than minVox voxels
    int minVox = 0;
	// additional border
    int borderX = 100;
	// remove stripes
    String waveletType = "db15";
    // Parsed into decompIdArr after the options are read; the default selects decompositions 0
    // through 9.
    String decompIds = "0:9";
    int[] decompIdArr = null;
	double filterWidth = 2.0;
	// stop in step #
    int stepLimit = -1; 
	// interpolation
	boolean interpolate = false;
	// verbose option, display images / image volumes
    boolean verbose = false;
    // Rewritten after parsing as a slash-delimited list that the volume branch searches per step.
    String displayIds = null;
    //-------------------------------------------------------
    Object[] args = null;
    // next loop reads user arguments
    while(true){ 
      // if no arguments specified, then call with -u to get usage
      if(argv.length==0){
        // An empty command line is turned into the usage request -u.
        argv = new String[] {"-u"};
      }
      // read arguments
      args = xArgs.getArgs(argv, "xjava.reko.xznCapillary", "This program is for the correction of ring artifacts evoked by a glass capillary containing the material that is being investigated.  In a sagital view both, glass capillary as well as evoked ring artefacts are transformed to vertical stripes.  However, since the glass capillary is not necessarily perfectly vertical, and since its diameter tapers off from down to top, those stripes are neither vertical nor dont show uniform directions in the same slice.  Stripes removal in the sagital view thus requires previous transformation to achieve uniformly vertical stripes.  The program handles either single sagital images, or complete 3D volumes.  The top and bottom capillary location is detected and the transformation interpolated between top and bottom side of the capillary.\n\nThe process performs after the following scheme:\n\n2D:\n1. read image (sagital slice of capillary)\n2. crop from inside and outside if required\n3. threshold capillary\n4. remove islands in capillary mask if required\n5. create mask inside capillary\n6. mark inner boundaries of capillary\n7. transform to straight capillaries\n8. remove stripes\n9. backtransform\nA. write new image to file\n\n3D:\n1. 3D read image volume (glass capillary with a substance inside)\n2. circular crop from inside and from outside to constrict the capillary region\n3. threshold capillary\n4. remove islands in capillary mask if required\n5. create mask inside capillary\n6. convert volume from cartesian to cylinder coordinates\n7. convert capillary mask from cartesian to cylinder coordinates\n8. detect capillary boundaries in the top and bottom images\n9. transform to straight capillaries\nA. filter for stripe removal\nB. backtransform\nC. write new volume to file\n", new xArgs()
          .put("-i  <inPath>", 's', "Input path for volume.  (Default: "+inPath+")")
          .put("-o  <outputPath>", 's', "Output path for image(s).  (Default: "+outputPath+")")
          .put("-p  <preamble>", 's', "Preamble for new image(s).  (Default: "+preamble+")")
          .put("-tc  <thresLow [thresHigh]>", 'd', "Lower and higher threshold for creating a mask of the capillary.  (Default: "+thresLow+", "+thresHigh+")", 0)
          .put("-cc  <[inRad] outRad>", 'd', "Crop capillary mask from inside and / or outside by a circular mask of a certain radius.  Any radius <= 0 is not being considered.  (Default: "+inRad+", "+outRad+")", 0)
          .put("-sc  <ssx ssy>", 'i', "Displacement from the image centre in (x, y) of circular capillary mask defined by the option -cc.  (Default: "+ssx+", "+ssy+")", 0)
          .put("-mc  <minVox>", 'i', "Remove masked islands smaller than a specific size from the capillary mask in each single slice.  (Default: "+minVox+")")
          .put("-b  <bx>", 'i', "Additional border for the output image to the left and to the right.  (Default: "+borderX+")")
          
          .put("-wt  <waveletType>", 's', 
"Wavelet type (haar, \n"+
"db1, db2, db3, ..., db43, \n"+
"dmey, \n"+
"sym2, sym3, sym4, ..., sym35, \n"+
"dsym4, dsym6, dsym8, ..., dsym16, \n"+
"coif1, coif2, coif3, coif4, coif5, coif6, coif12, coif18, coif24, coif30, \n"+
"dau4, dau6, dau8, ..., dau18, dau20, dau68, \n"+
"bior1.1, bior1.3, bior1.5, bior2.2, bior2.4, bior2.6, bior2.8, \n"+
"bior3.1, bior3.3, bior3.5, bior3.7, bior3.9, \n"+
"bior4.4, bior5.3, bior5.5, bior6.8, bior7.5, bior9.7, \n"+
"biohaar2, biohaar4, \n"+
"ucla1, ucla2, ucla3, ucla4, \n"+
"lazy, \n"+
"fbi, \n"+
"modbicoif)."+
"  (Default: '"+waveletType+"')")
          .put("-wd  <decomposIDs>", 's', 
"ID's of the wavelet decompositions which are to be filtered in case of filters using Wavelets.  Uses Matlab notation, that is, ':' is allowed, i.e. '0:3' means 0,1,2,3 "+
"or '5:3:14,1:2:4,10' means 5,8,11,14,1,3,10 (comma separated numbers are allowed as well)."
+"  (Default: '"+decompIds+"')")
          .put("-wf  <filterWidth>", 'd', 
"Filter width for frequency clipping of vertical Wavelet decompositions for the filter type 'wf'."
			  +"  (Default: '"+filterWidth+"')")
          
          .put("-z  <step>", 'i', "Number of process steps to go."+
                                  "  (Default: "+stepLimit+")")
          .put("-n", 'b', "Interpolation instead of nearest neighbour?  (Default: "+interpolate+")")
          
          .put("-v", 'b', "Verbose?  (Default: "+verbose+")")
          .put("-d", 's', "Display images?  (Default: "+displayIds+")"));

      // args holds one entry per option in the order of the put calls, null where an option was
      // not given; argc walks that same order, so adding or moving a put needs the matching change
      // here.
      int argc = 0;
      // Backslashes become slashes so that the later lastIndexOf('/') split of the file name also
      // works for Windows-style paths.
      if(args[argc++]!=null) inPath = ((String)args[argc-1]).replace('\\', '/'); // change to /
      // Without an input path the program ends with exit status 0.
      if(inPath==null) System.exit(0);
      if(args[argc++]!=null) outputPath = ((String)args[argc-1]).replace('\\', '/'); // change to /
      
      if(args[argc++]!=null){
        preamble = (String)args[argc-1];
        // A preamble starting with '-' is taken as empty, so a following option is not written
        // into output file names.
        if(preamble.startsWith("-")) preamble = "";
      }
	  
      if(args[argc++]!=null){ 
        double[] temp = (double[])args[argc-1];
        // One value sets only thresLow and leaves thresHigh at Double.MAX_VALUE, which masks
        // everything at or above it; two values set both bounds, each inclusive.
        if(temp.length>1){
          thresLow = temp[0];
          thresHigh = temp[1];
        }
        else{
          thresLow = temp[0];
        }
      }
      if(args[argc++]!=null){ 
        double[] temp = (double[])args[argc-1];
        // With one radius only outRad is set; two values give the inner radius first, then the
        // outer one.
        if(temp.length>1){ inRad = temp[0]; outRad = temp[1]; }
        else{ outRad = temp[0]; }
      } 
      if(args[argc++]!=null){ 
        int[] temp = (int[])args[argc-1];
        ssx = temp[0];
        ssy = temp[1];
      }
      if(args[argc++]!=null) minVox = (Integer)args[argc-1];
      if(args[argc++]!=null) borderX = (Integer)args[argc-1];
      
      if(args[argc++]!=null) waveletType = (String)args[argc-1];
      if(args[argc++]!=null) decompIds = (String)args[argc-1];
      // For example "0:9" yields 0,1,...,9 and "5:3:14" yields 5,8,11,14, following the notation
      // in the option text.
      if(decompIds!=null) decompIdArr = xInputArgs.parseNvariablesInt(decompIds);
      if(args[argc++]!=null) filterWidth = (Double)args[argc-1];

      if(args[argc++]!=null) stepLimit = (Integer)args[argc-1];
      // Flags carry no value and toggle their default, so giving -n once switches from nearest
      // neighbour to interpolation.
      if(args[argc++]!=null) interpolate = !interpolate;
	  
      if(args[argc++]!=null) verbose = !verbose;
      if(args[argc++]!=null) displayIds = (String)args[argc-1];
      // The loop always ends after a single pass.
      break;
    } // while(true)
    // parse the ids of the steps to display
    if(displayIds!=null){
      try{
        // For "1:3" the result is "/1/2/3/", so indexOf("/3/") matches step 3 but never step 13.
        int[] idList = xInputArgs.parseNvariablesInt(displayIds);
        displayIds = "/";
        for(int i=0; i<idList.length; i++) displayIds += idList[i]+"/";
      }
      catch(Exception e){
        // an unreadable list shows all steps
        displayIds = "/";
        // Lists ids 0 to 127, more than the step numbers 1 to 10 that the volume branch tests.
        for(int i=0; i<128; i++) displayIds += i+"/";
      }
    }
    // print call line
    String callLine = "java xjava.reko.xznCapillary";
    // The call line is built from argv after the possible "-u" substitution.
    for(int i=0; i<argv.length; i++) callLine += " "+argv[i];
    if(verbose) System.out.println("Call: "+callLine);
    //------------------------------------------------------
    // start
    if(verbose) System.out.println("started at "+java.util.Calendar.getInstance().getTime());
    // A regular file is handled as one 2D image; an existing path that is not a regular file, such
    // as a directory, goes to the volume branch; a missing path raises FileNotFoundException.
    if( (new java.io.File(inPath)).exists() && (new java.io.File(inPath)).isFile() ){ // read images
      //-------------------------------------------------------
      // read image
      Object[] results = xImageVolIO.readImaF(inPath);
      float[] ima = (float[])results[0];
      // img is the working copy that the crops zero; ima keeps the pixels as read, and the stripe
      // filter works on those.
      float[] img = ima.clone();
      // results[1] holds width and height, and results[2] holds bits per sample and the number of
      // bands.
      int mx = ((int[])results[1])[0];
      int my = ((int[])results[1])[1];
      //---------------------
      // read infos
      int numBits = ((int[])results[2])[0];
      int numBands = ((int[])results[2])[1];
      if(verbose) System.out.println("image: mx = "+mx+", my = "+my+", numbits = "+numBits+", numbands = "+numBands);
	  //---------------------
      // crop from inside
      if(inRad>0){
        if(verbose) System.out.println("crop from inside with "+inRad);
        // The 2D inner crop zeroes, in every row, the central columns strictly between inRad and
        // mx-1-inRad; with mx 500 and inRad 100, columns 0 to 100 and 399 to 499 survive.
        for(int y=0; y<my; y++){
          for(int x=0; x<mx; x++){
            if(inRad<x && x<mx-1-inRad) img[x+y*mx] = 0;
          }
        }
      }
	  //---------------------
      // crop from outside
      if(outRad>0){
        if(verbose) System.out.println("crop from outside with "+outRad);
        // The outer crop zeroes columns below outRad and above mx-1-outRad; with mx 500 and outRad
        // 20, columns 0 to 19 and 480 to 499 become 0.
        for(int y=0; y<my; y++){
          for(int x=0; x<mx; x++){
            if(x<outRad || x>mx-1-outRad) img[x+y*mx] = 0;
          }
        }
      }
	  //---------------------
      float min = img[0], max = img[0];
      for(int i=0; i<img.length; i++){ 
        if(img[i]<min) min = img[i];
        if(img[i]>max) max = img[i];
      }
      if(verbose) System.out.println("minimal / maximal image values: "+min+", "+max);
      //---------------------	
      // threshold sampled
      if(verbose) System.out.println("threshold capillary with "+thresLow+", "+thresHigh);
      boolean[] mask = new boolean[mx*my];
      // Both bounds are inclusive, so pixels zeroed by cropping join the mask whenever thresLow is
      // 0 or less.
      for(int i=0; i<mask.length; i++) if(thresLow<=img[i] && img[i]<=thresHigh) mask[i] = true;
      // The 2D branch shows all of its displays whenever -d was given, whatever ids it lists.
      if(displayIds!=null) xDisplay.DispIma(mx, my, mask, "thresholded capillary", true);
      //---------------------
      if(minVox>0){
        // remove islands in capillary mask
        if(verbose) System.out.println("remove islands < "+minVox+" in capillary mask");
        // Keeps only the 8-connected parts of the mask with at least minVox pixels, as the -mc
        // option describes.
        mask = (new xMorphOps(mx, my, mask)).bwareaopen(minVox, 8);
        if(displayIds!=null) xDisplay.DispIma(mx, my, mask, "capillary mask, islands removed", true);
      }
	  //---------------------
      // create mask inside capillary
      if(verbose) System.out.println("create mask inside capillary");
      // capMask is the same array as mask, so the copy below replaces the threshold mask with the
      // interior region.
      boolean[] capMask = mask;
      boolean[] maska = new boolean[mx*my];
      // The complement covers everything that is not wall, both the interior and the area outside
      // the capillary.
      for(int i=0; i<maska.length; i++) maska[i] = (!mask[i]);
      // The seed is the rounded centroid of all complement pixels, so growing from it only finds
      // the interior if that centroid falls inside the capillary.
      double[] gp = gravityPoint(mx, my, maska);
      // The seed index is column plus row times mx; region growing uses 8-connectivity over the
      // complement and returns the flat indices of the grown region.
      int[] r = xRegGrow2D.reggro2D(mx, my, (int)Math.round(gp[0])+((int)Math.round(gp[1])*mx), 8, maska);
      maska = new boolean[mx*my];
      for(int i=0; i<r.length; i++) maska[r[i]] = true;
      System.arraycopy(maska, 0, capMask, 0, mx*my);
      if(displayIds!=null) xDisplay.DispIma(mx, my, capMask, "inside capillary mask", true);
      //---------------------
      // mark inner boudnaries
      float[] imgc = ima.clone();
      // These four unbounded scans seek the interior boundary from the left and right in the top
      // row and in the bottom row; if no interior pixel lies in the scanned direction, they run
      // off the array and throw ArrayIndexOutOfBoundsException.
      int t = 0; while(! capMask[t++]);
      double[] pi11 = new double[]{t,0};
      t = mx-1; while(! capMask[t--]);
      double[] pi12 = new double[] {t,0};
      t = (my-1)*mx; while(! capMask[t++]);
      // t%mx turns the flat index into a column; the y value marks the bottom row.
      double[] pi21 = new double[] {t%mx,my-1};
      t = my*mx-1; while(! capMask[t--]);
      double[] pi22 = new double[] {t%mx,my-1};
      int d = -1;
      for(int y=-d; y<=d; y++){
       for(int x=-d; x<=d; x++){
        if(0<=(int)pi11[0]+x && (int)pi11[0]+x<mx && 0<=(int)pi11[1]+y && (int)pi11[1]+y<my) imgc[(int)pi11[0]+x+((int)pi11[1]+y)*mx] = Short.MAX_VALUE;
        if(0<=(int)pi12[0]+x && (int)pi12[0]+x<mx && 0<=(int)pi12[1]+y && (int)pi12[1]+y<my) imgc[(int)pi12[0]+x+((int)pi12[1]+y)*mx] = Short.MAX_VALUE;
        if(0<=(int)pi21[0]+x && (int)pi21[0]+x<mx && 0<=(int)pi21[1]+y && (int)pi21[1]+y<my) imgc[(int)pi21[0]+x+((int)pi21[1]+y)*mx] = Short.MAX_VALUE;
        if(0<=(int)pi22[0]+x && (int)pi22[0]+x<mx && 0<=(int)pi22[1]+y && (int)pi22[1]+y<my) imgc[(int)pi22[0]+x+((int)pi22[1]+y)*mx] = Short.MAX_VALUE;
       }
      }
      if(displayIds!=null) xDisplay.DispIma(mx, my, imgc, "original image", true, 2);
      //---------------------
      // xCapillary22
      // ima is cloned so the filter cannot change the image read from file.
      float[] imas  = xCapillary22(mx, my, ima.clone(), borderX, pi11, pi12, pi21, pi22, waveletType, decompIdArr, filterWidth, interpolate, displayIds!=null, verbose);
      //---------------------
      // write image
      if(outputPath!=null){
        String inImaName = inPath;
        // Keeps the file name alone, dropping the path up to the last '/'.
        if(inImaName.indexOf('/')>=0) inImaName = inImaName.substring(inImaName.lastIndexOf('/')+1);
        // Images with more than 8 bits per sample are written as 16 bit, as volumes are.
        if(numBits>8) xImageVolIO.writeIma16(outputPath+"/"+inImaName, imas, mx, my);
        else xImageVolIO.writeIma(outputPath+"/"+inImaName, imas, mx, my);
      }
    } 
    else if((new java.io.File(inPath)).exists()){
    //-------------------------------------------------------	
    // read image volume
    if(verbose) System.out.println("read image volume "+inPath);
    // With 'f' the voxels come back as floats; entries 0 to 2 are the dimensions and entry 3 holds
    // the voxels.
    Object[] results = xImageVolIO.readVol(inPath, 'f', false);
    int mx = (Integer)results[0];
    int my = (Integer)results[1];
    int mz = (Integer)results[2];
    float[] vol = (float[])results[3];
    //---------------------
    // read infos
    int numBits = 8;
    int numBands = 1;
    if(results.length>=10){
     numBits = (Integer)results[10];
     numBands = (Integer)results[11];
    }
    else{
     numBits = (Integer)results[7];
     numBands = (Integer)results[8];
    }
    if(verbose) System.out.println("image: mx = "+mx+", my = "+my+", mz = "+mz+", numBits = "+numBits+", numBands = "+numBands);
    //---------------------
    float[] volc = vol.clone();
    //---------------------
    float[] minmax = xMinMax.minmax(vol);
    if(verbose) System.out.println("minimal / maximal image values: "+minmax[0]+", "+minmax[1]);
    //---------------------
    if(displayIds!=null && displayIds.indexOf("/1/")>=0) xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, vol, "original volume", true, 2);
    // With -z N the program returns right after step N, so -z 1 stops after reading and -z 3 after
    // thresholding; the default -1 runs to the end, and the 2D branch never checks stepLimit.
    if(stepLimit>0 && stepLimit<=1) return;
    //-------------------------------------------------------
    // crop from inside
    if(inRad>0){
      if(verbose) System.out.println("crop from inside");
      for(int z=0; z<mz; z++){
        for(int y=0; y<my; y++){
          for(int x=0; x<mx; x++){
            // The circle centre is (mx/2+ssx, my/2+ssy) with integer halving; for mx and my of 512
            // and ssx 5 it is (261, 256), and voxels closer than inRad are zeroed in every slice.
            if(Math.sqrt(Math.pow(x-(mx/2)-ssx, 2)+Math.pow(y-(my/2)-ssy, 2))<inRad) vol[x+y*mx+z*mx*my] = 0;
          }
        }
      }
    }
    //---------------------
    // crop from outside
    if(outRad>0){
      if(verbose) System.out.println("crop from outside");
      for(int z=0; z<mz; z++){
        for(int y=0; y<my; y++){
          for(int x=0; x<mx; x++){
            // Voxels farther than outRad from the same centre are zeroed, leaving an annulus per
            // slice when both radii are set.
            if(Math.sqrt(Math.pow(x-(mx/2)-ssx, 2)+Math.pow(y-(my/2)-ssy, 2))>outRad) vol[x+y*mx+z*mx*my] = 0;
          }
        }
      }
    }
    //---------------------
    if(displayIds!=null && displayIds.indexOf("/2/")>=0) xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, vol, "cropped volume", false, 2);
    if(stepLimit>0 && stepLimit<=2) return;
    //-------------------------------------------------------
    // threshold sampled
    if(verbose) System.out.println("threshold capillary");
    boolean[] mask = new boolean[mx*my*mz];
    // Voxels zeroed by the crops join the mask whenever thresLow is 0 or less.
    for(int i=0; i<mask.length; i++) if(thresLow<=vol[i] && vol[i]<=thresHigh) mask[i] = true;
    //---------------------
    if(displayIds!=null && displayIds.indexOf("/3/")>=0) xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, "thresholded capillary", false, mask);
    if(stepLimit>0 && stepLimit<=3) return;
	//---------------------
    if(minVox>0){
      // remove islands in capillary mask
      if(verbose) System.out.println("remove islands in capillary mask");
      // Islands are removed slice by slice, not in 3D: each slice is copied out, filtered and
      // copied back to the same offset.
      for(int z=0; z<mz; z++){
        boolean[] temp = new boolean[mx*my];
        System.arraycopy(mask, z*mx*my, temp, 0, mx*my);
        System.arraycopy(((new xMorphOps(mx, my, temp)).bwareaopen(minVox, 8)), 0, mask, z*mx*my, mx*my);
      }
      if(displayIds!=null && displayIds.indexOf("/4/")>=0) xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, "capillary mask, islands removed", false, mask);
    }
    if(stepLimit>0 && stepLimit<=4) return;
	//---------------------
    // create mask inside capillary
    if(verbose) System.out.println("create mask inside capillary");
    // gps keeps each slice's seed centroid; their mean later becomes the cylinder axis.
    double[][] gps = new double[mz][];
    boolean[] insideMask = new boolean[mask.length];
    for(int z=0; z<mz; z++){ // go though slices
      boolean[] maska = new boolean[mx*my];
      for(int i=0; i<maska.length; i++) maska[i] = (!mask[i+z*mx*my]);
      double[] gp = gravityPoint(mx, my, maska); gps[z] = gp;
      // Unlike the 8-connectivity used in 2D and in xnCapillary1, this growth uses 4-connectivity,
      // so it does not pass through gaps in the wall that are only diagonal.
      int[] r = xRegGrow2D.reggro2D(mx, my, (int)Math.round(gp[0])+((int)Math.round(gp[1])*mx), 4, maska);
      boolean[] maskb = new boolean[mx*my];
      for(int i=0; i<r.length; i++) maskb[r[i]] = true;
      System.arraycopy(maskb, 0, insideMask, z*mx*my, mx*my);
    }
    if(displayIds!=null && displayIds.indexOf("/5/")>=0) xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, "inside capillary mask", false, insideMask);
    // The interior is added to the wall mask, so mask now covers the filled capillary.
    for(int i=0; i<mask.length; i++) if(insideMask[i]) mask[i] = true;
    if(displayIds!=null && displayIds.indexOf("/5/")>=0) xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, "capillary mask plus inside", false, mask);
    if(stepLimit>0 && stepLimit<=5) return;
	//-------------------------------------------------------
    // convert volume from cartesian to cylinder coordinates
    if(verbose) System.out.println("convert volume from cartesian to cylinder coordinates");
    // The cylinder grid is twice the larger side wide and the larger side tall: mx 600 and my 400
    // give 1200 by 600. Going by the displays and the indexing below, cylvol holds mcyly images of
    // mcylx by mz voxels, with voxel (x, z) of image y at x+z*mcylx+y*mcylx*mz.
    int mcylx = (mx>my?mx:my)*2, mcyly = mx>my?mx:my;
    double[] gp = new double[2];
    // The axis of the transform is the mean of the per-slice centroids, so a tilted capillary gets
    // one common centre.
    for(int z=0; z<mz; z++){ gp[0] += gps[z][0]; gp[1] += gps[z][1]; }
    gp[0] /= mz; gp[1] /= mz;
    float[] cylvol;
    // The same df object serves the forward transform of volume and mask and the back transform.
    xPolyfit2Df df = new xPolyfit2Df(5, 5, false);
    cylvol = xTransformFuncF.xcart2cyl2(mx, my, mz, mcylx, mcyly, gp[0], gp[1], volc, minmax[0], df);
    xMinMax.ciminmax(minmax, cylvol);
    //---------------------
    if(displayIds!=null && displayIds.indexOf("/6/")>=0) xDisplay.DispVol(mcylx, mz, mcyly, 1024, 1024, 2, cylvol, "volume in cylinder coordinates", false, 2);
    if(stepLimit>0 && stepLimit<=6) return;
	//---------------------
    // convert capillary mask from cartesian to cylinder coordinates
    if(verbose) System.out.println("convert capillary mask from cartesian to cylinder coordinates");
    float[] maskf = new float[mask.length];
    // The mask becomes 1 or 0 floats so it can pass through the float transform; the transformed
    // values are binarized again below.
    for(int i=0; i<mask.length; i++) if(mask[i]) maskf[i] = 1;
    float[] cylmaskf = xTransformFuncF.xcart2cyl2(mx, my, mz, mcylx, mcyly, gp[0], gp[1], maskf, 0, df);
    boolean[] cylmask = new boolean[cylmaskf.length];
    for(int y=0; y<mcyly; y++){
     for(int z=0; z<mz; z++){
      for(int x=0; x<mcylx; x++){
       // Transformed mask values of at least 0.5 count as inside and are set to 1, so 0.6 becomes
       // true and 1 while 0.4 becomes 0.
       if(cylmaskf[x+z*mcylx+y*mcylx*mz]>=0.5){ cylmask[x+z*mcylx+y*mcylx*mz] = true; cylmaskf[x+z*mcylx+y*mcylx*mz] = 1; }
       else{
         cylmaskf[x+z*mcylx+y*mcylx*mz] = 0;
       }
      }
     }
    }
    //---------------------
    if(displayIds!=null && displayIds.indexOf("/7/")>=0) xDisplay.DispVol(mcylx, mz, mcyly, 1024, 1024, 2, "capillary mask in cylinder coordinates", false, cylmask);
    if(stepLimit>0 && stepLimit<=7) return;
    //-------------------------------------------------------
    // detect capillary boundaries in the top and bottom images
    if(verbose) System.out.println("detect capillary points");
    double[][] p11 = new double[mcyly][];
    double[][] p12 = new double[mcyly][];
    double[][] p21 = new double[mcyly][];
    double[][] p22 = new double[mcyly][];
    for(int y=0; y<mcyly; y++){
      // In each cylinder image, the first row (z 0) is scanned for the first mask voxel from the
      // left (p11) and from the right (p12), and the last row (z mz-1) likewise (p21, p22); a row
      // without mask voxels leaves x at mcylx for a left scan or -1 for a right scan.
      int x = 0; while(x<mcylx && !cylmask[x+y*mcylx*mz]) x++;
      p11[y] = new double[]{x,0};
      x = mcylx-1; while(x>=0 && !cylmask[x+y*mcylx*mz]) x--;
      p12[y] = new double[] {x,0};
      x = 0; while(x<mcylx && !cylmask[x+((mz-1)*mcylx)+y*mcylx*mz]) x++;
      p21[y] = new double[] {x,mz-1};
      x = mcylx-1; while(x>=0 && !cylmask[x+((mz-1)*mcylx)+y*mcylx*mz]) x--;
      p22[y] = new double[] {x,mz-1};
    }
    //---------------------
    // mark inner boudnaries
    int d = -3;
    for(int y=0; y<mcyly; y++){
      for(int y1=-d; y1<=d; y1++){
       for(int x1=-d; x1<=d; x1++){
        if(0<=(int)p11[y][0]+x1 && (int)p11[y][0]+x1<mcylx && 0<=(int)p11[y][1]+y1 && (int)p11[y][1]+y1<mz) 
         cylvol[(int)p11[y][0]+x1+((int)p11[y][1]+y1)*mcylx+y*mcylx*mz] = Short.MAX_VALUE;
        if(0<=(int)p12[y][0]+x1 && (int)p12[y][0]+x1<mcylx && 0<=(int)p12[y][1]+y1 && (int)p12[y][1]+y1<mz) 
         cylvol[(int)p12[y][0]+x1+((int)p12[y][1]+y1)*mcylx+y*mcylx*mz] = Short.MAX_VALUE;
        if(0<=(int)p21[y][0]+x1 && (int)p21[y][0]+x1<mcylx && 0<=(int)p21[y][1]+y1 && (int)p21[y][1]+y1<mz) 
         cylvol[(int)p21[y][0]+x1+((int)p21[y][1]+y1)*mcylx+y*mcylx*mz] = Short.MAX_VALUE;
        if(0<=(int)p22[y][0]+x1 && (int)p22[y][0]+x1<mcylx && 0<=(int)p22[y][1]+y1 && (int)p22[y][1]+y1<mz) 
         cylvol[(int)p22[y][0]+x1+((int)p22[y][1]+y1)*mcylx+y*mcylx*mz] = Short.MAX_VALUE;
       }
      }
    }
    //---------------------
    if(displayIds!=null && displayIds.indexOf("/8/")>=0) xDisplay.DispVol(mcylx, mz, mcyly, 1024, 1024, 2, cylvol, "capillary boundaries in cylinder coordinates", false, 2);
    if(stepLimit>0 && stepLimit<=8) return;
    //-------------------------------------------------------
    // remove stripes
    if(verbose) System.out.println("remove stripes");
    // Each cylinder image goes separately through xCapillary22 with its own four boundary points
    // and is written back in place; displays and messages inside are switched off.
    for(int y=0; y<mcyly; y++){
     if(verbose) System.out.println("image No."+y);
     float[] ima = new float[mcylx*mz];
     System.arraycopy(cylvol, y*mcylx*mz,  ima, 0,  mcylx*mz);
     // The result is again mcylx by mz, the width xCapillary22 restores, so it fits back into the
     // same slot.
     float[] ima2 = xCapillary22(mcylx, mz, ima, borderX, p11[y], p12[y], p21[y], p22[y], waveletType, decompIdArr, filterWidth, interpolate, false, false);
     System.arraycopy(ima2, 0, cylvol, y*mcylx*mz,  mcylx*mz);
    }
    //---------------------
    if(displayIds!=null && displayIds.indexOf("/9/")>=0) xDisplay.DispVol(mcylx, mz, mcyly, 1024, 1024, 2, cylvol, "volume without stripes in cylinder coordinates", false, 2);
    if(stepLimit>0 && stepLimit<=9) return;
    //-------------------------------------------------------
    // back transformation to cartesian coordiantes
    if(verbose) System.out.println("backtransformation to cartesian coordinates");
    // Maps the filtered cylinder volume back onto the mx by my by mz grid about the same axis.
    float[] recvol = xTransformFuncF.xcyl2cart2(mcylx, mcyly, mx, my, mz, gp[0], gp[1], cylvol, minmax[0], df);
    //---------------------
    if(verbose) System.out.println("ciminmax");
    xMinMax.ciminmax(minmax, recvol);
    //---------------------
    if(displayIds!=null && displayIds.indexOf("/10/")>=0) xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, recvol, "volume without stripes", true, 2);
    if(stepLimit>0 && stepLimit<=10) return;
    //-------------------------------------------------------
    // write
    if(outputPath!=null){
      if(verbose) System.out.println("write results to file "+outputPath);
      // Output is written with 16 bits when the input had more than 8 bits per sample.
      xImageVolIO.writeVol(outputPath, preamble, false, numBits>8, recvol, new int[] {mx, my, mz}, null);

    }
    }
    else throw new java.io.FileNotFoundException(inPath);
    //-------------------------------------------------------
    // end
    if(verbose) System.out.println("finished at "+java.util.Calendar.getInstance().getTime());
   }
   catch(Throwable thrown){
     // sneakyThrow never returns; the throw keyword only satisfies the compiler's check that this
     // path ends.
     throw sneakyThrow(thrown);
   }
  }
////////////////////////////////////////////////////////////////////////////////

  public static float[] xCapillary22(int mx, int my, float[] ima, int borderX, double[] p11, double[] p12, double[] p21, double[] p22, String waveletType, int[] decompIdArr, double filterWidth, boolean interpolate, boolean display, boolean verbose){
	  //---------------------
      // transform
      if(verbose) System.out.println("transform to straight capillaries");
      // Forward warp, filter and inverse warp run on an image widened to mx+2*borderX columns, and
      // the inverse call trims it back to mx.
      float[] imat = null;
	  xPolyfit2Df df = null;
	  if(interpolate){
		// The interpolating overload samples fractional source columns through df; the other
		// rounds to the nearest column.
		df = new xPolyfit2Df(5, 5, false);
		imat = straigthenLines(p11, p12, p21, p22, mx, my, ima, borderX, false, df);
	  }
	  else{
	    imat = straigthenLines(p11, p12, p21, p22, mx, my, ima, borderX, false);
	  }
      if(display) xDisplay.DispIma(mx+2*borderX, my, imat, "transformed image", true, 2);
      //---------------------
      // xStripes.waveletFilt
      if(verbose) System.out.println("filter for stripe removal");
      // The wavelet filter works on doubles, so the straightened image is copied into a double
      // array; only the wavelet type, decomposition ids and filter width come from the options.
      double[] imatd = new double[imat.length];
      for(int i=0; i<imat.length; i++) imatd[i] = imat[i];
      double[] fima = xStripes.waveletFilt(mx+2*borderX, my, imatd, waveletType, decompIdArr, filterWidth, 'f', "sym", false, false, 0);
      if(display) xDisplay.DispIma(mx+2*borderX, my, fima, "stripe filtered image", true, 2);
      //---------------------
      // back-transform
      if(verbose) System.out.println("backtransform");
      // The filtered values go back into imat, which is the input of the inverse warp.
      for(int i=0; i<imat.length; i++) imat[i] = (float)fima[i];
      // The boundary points move right by borderX because column c of the input frame sits at
      // column c+borderX in the widened image.
      double[] p11a = {p11[0]+borderX, p11[1]};
      double[] p12a = {p12[0]+borderX, p12[1]};
      double[] p21a = {p21[0]+borderX, p21[1]};
      double[] p22a = {p22[0]+borderX, p22[1]};
      float[] fnew = null;
	  if(interpolate){
        // A negative border shrinks the output: a 700 wide image with border -100 yields 500
        // columns, as x runs from 100 to 599 and lands at x-100.
        fnew = straigthenLines(p11a, p12a, p21a, p22a, mx+2*borderX, my, imat, -borderX, true, df);
	  }
	  else{
        fnew = straigthenLines(p11a, p12a, p21a, p22a, mx+2*borderX, my, imat, -borderX, true);
	  }
      if(display) xDisplay.DispIma(mx, my, fnew, "remedied image", true, 2);
	  // fnew has the same mx by my size as the input image.
	  return fnew;
  }

////////////////////////////////////////////////////////////////////////////////
				
  // creates the mask of the capillary interior of a volume
  public static void xnCapillary1(String[] argv){
   // Reads options and a volume like the volume branch of xnCapillary2, but writes the masked
   // interior instead of filtering stripes.
   try{
	// input, output
    String inPath = null;
    String outputPath = null;
    String preamble = "x";
	// threshold range to create a mask for the capillary
    double thresLow = 0, thresHigh = Double.MAX_VALUE;
	// crop capillary from inside and outside
    double inRad = 0, outRad = 0;
    int ssx = 0, ssy = 0;
	// remove masked islands smaller than minVox voxels
    int minVox = 0;
	// erode capillary mask before substance crop
	double erodeC = 0;
	// verbose option, display images / image volumes
    boolean verbose = false, display = false;
    //-------------------------------------------------------
    Object[] args = null;
    // next loop reads user arguments
    while(true){ 
      // if no arguments specified, then call with -u to get usage
      if(argv.length==0){
        argv = new String[] {"-u"};
      }
      // read arguments
      args = xArgs.getArgs(argv, "xjava.reko.xznCapillary", "This program performs an interpolation between top and bottom images of a 3D image volume of a capillary.", new xArgs()
          .put("-i  <inPath>", 's', "Input path for volume.  (Default: "+inPath+")")
          .put("-o  <outputPath>", 's', "Output path for image(s).  (Default: "+outputPath+")")
          .put("-p  <preamble>", 's', "Preamble for new image(s).  (Default: "+preamble+")")
          .put("-tc  <thresLow [thresHigh]>", 'd', "Lower and higher threshold for creating a mask of the capillary.  (Default: "+thresLow+", "+thresHigh+")", 0)
          .put("-cc  <[inRad] outRad>", 'd', "Crop capillary mask from inside and / or outside by a circular mask of a certain radius.  Any radius <= 0 is not being considered.  (Default: "+inRad+", "+outRad+")", 0)
          .put("-sc  <ssx ssy>", 'i', "Displacement from the image centre in (x, y) of circular capillary mask defined by the option -cc.  (Default: "+ssx+", "+ssy+")", 0)
          .put("-mc  <minVox>", 'i', "Remove masked islands smaller than a specific size from the capillary mask in each single slice.  (Default: "+minVox+")")
          .put("-ec  <erodeC>", 'd', "Erode capillary mask.  (Default: "+erodeC+")")
          .put("-v", 'b', "Verbose?  (Default: "+verbose+")")
          .put("-d", 'b', "Display images?  (Default: "+display+")"));

      int argc = 0;
      if(args[argc++]!=null) inPath = ((String)args[argc-1]).replace('\\', '/'); // change to /
      if(inPath==null) System.exit(0);
      if(args[argc++]!=null) outputPath = ((String)args[argc-1]).replace('\\', '/'); // change to /
      
      if(args[argc++]!=null){
        preamble = (String)args[argc-1];
        if(preamble.startsWith("-")) preamble = "";
      }
	  
      if(args[argc++]!=null){ 
        double[] temp = (double[])args[argc-1];
        if(temp.length>1){
          thresLow = temp[0];
          thresHigh = temp[1];
        }
        else{
          thresLow = temp[0];
        }
      }
      if(args[argc++]!=null){ 
        double[] temp = (double[])args[argc-1];
        if(temp.length>1){ inRad = temp[0]; outRad = temp[1]; }
        else{ outRad = temp[0]; }
      } 
      if(args[argc++]!=null){ 
        int[] temp = (int[])args[argc-1];
        ssx = temp[0];
        ssy = temp[1];
      }
      if(args[argc++]!=null) minVox = (Integer)args[argc-1];
      // erodeC sets the structuring element for the optional erosion of the interior mask; 0 or
      // less skips it.
      if(args[argc++]!=null) erodeC = (Double)args[argc-1];
	  
      if(args[argc++]!=null) verbose = !verbose;
      if(args[argc++]!=null) display = !display;
      break;
    } // while(true)
	
    // print call line
    String callLine = "java xjava.reko.xznCapillary";
    for(int i=0; i<argv.length; i++) callLine += " "+argv[i];
    if(verbose) System.out.println("Call: "+callLine);
    //------------------------------------------------------
    // start
    //-------------------------------------------------------	
    // read image volume
    if(verbose) System.out.println("read image volume "+inPath);
    Object[] results = xImageVolIO.readVol(inPath, 'f', false);
    int mx = (Integer)results[0];
    int my = (Integer)results[1];
    int mz = (Integer)results[2];
    float[] vol = (float[])results[3];
    //---------------------
    // read infos
    int numBits = 8;
    int numBands = 1;
    if(results.length>=10){
     numBits = (Integer)results[10];
     numBands = (Integer)results[11];
    }
    else{
     numBits = (Integer)results[7];
     numBands = (Integer)results[8];
    }
    if(verbose) System.out.println("image: mx = "+mx+", my = "+my+", mz = "+mz+", numBits = "+numBits+", numBands = "+numBands);
    //---------------------
    if(display) xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, vol, "original volume", false, 2);
    if(inRad>0){
      // crop from inside
      if(verbose) System.out.println("crop from inside");
      for(int z=0; z<mz; z++){
        for(int y=0; y<my; y++){
          for(int x=0; x<mx; x++){
            if(Math.sqrt(Math.pow(x-(mx/2)-ssx, 2)+Math.pow(y-(my/2)-ssy, 2))<inRad) vol[x+y*mx+z*mx*my] = 0;
          }
        }
      }
    }
    if(outRad>0){
      // crop from outside
      if(verbose) System.out.println("crop from outside");
      for(int z=0; z<mz; z++){
        for(int y=0; y<my; y++){
          for(int x=0; x<mx; x++){
            if(Math.sqrt(Math.pow(x-(mx/2)-ssx, 2)+Math.pow(y-(my/2)-ssy, 2))>outRad) vol[x+y*mx+z*mx*my] = 0;
          }
        }
      }
    }
    //---------------------
    float min = vol[0], max = vol[0];
    // These extremes come from the cropped volume; min later fills every voxel outside the
    // interior.
    for(int i=0; i<vol.length; i++){ 
      if(vol[i]<min) min = vol[i];
      if(vol[i]>max) max = vol[i];
    }
    if(verbose) System.out.println("minimal / maximal image values: "+min+", "+max);
    //---------------------	
    // threshold sampled
    if(verbose) System.out.println("threshold capillary");
    boolean[] mask = new boolean[mx*my*mz];
    for(int i=0; i<mask.length; i++) if(thresLow<=vol[i] && vol[i]<=thresHigh) mask[i] = true;
    //---------------------
    if(display) xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, "thresholded capillary", false, mask);
    if(minVox>0){
      if(verbose) System.out.println("remove islands in capillary mask");
      for(int z=0; z<mz; z++){
        boolean[] temp = new boolean[mx*my];
        System.arraycopy(mask, z*mx*my, temp, 0, mx*my);
        System.arraycopy(((new xMorphOps(mx, my, temp)).bwareaopen(minVox, 8)), 0, mask, z*mx*my, mx*my);
      }
      if(display) xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, "capillary mask, islands removed", false, mask);
    }
    //---------------------
    // create mask inside capillary
    if(verbose) System.out.println("create mask inside capillary");
    // maska is the same array as mask; each slice is read into maskc before it is overwritten, so
    // the wall mask of a slice is used before the interior replaces it.
    boolean[] maska = mask;
    for(int z=0; z<mz; z++){ // go though slices
      boolean[] maskc = new boolean[mx*my];
      for(int i=0; i<maskc.length; i++) maskc[i] = (!mask[i+z*mx*my]);
      double[] gp = gravityPoint(mx, my, maskc);
      // The interior grows with 8-connectivity from the rounded centroid of the slice's non-wall
      // pixels.
      int[] r = xRegGrow2D.reggro2D(mx, my, (int)Math.round(gp[0])+((int)Math.round(gp[1])*mx), 8, maskc);
      boolean[] maskb = new boolean[mx*my];
      for(int i=0; i<r.length; i++) maskb[r[i]] = true;
      System.arraycopy(maskb, 0, maska, z*mx*my, mx*my);
    }
    if(display) xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, "inside capillary mask", false, maska);
	if(erodeC>0){
	  if(verbose) System.out.println("erode mask inside capillary");
      for(int z=0; z<mz; z++){
	    boolean[] maske = new boolean[mx*my];
        System.arraycopy(maska, z*mx*my, maske, 0, mx*my);
		xMorphOps mop = new xMorphOps(mx, my, maske);
		// strelBa sets the structuring element from erodeC, and erode() returns the indices that
		// are then cleared in the slice copy, which shrinks the interior.
		mop.strelBa(erodeC);
		int[] erode = mop.erode();
		for(int i=0; i<erode.length; i++) maske[erode[i]] = false;
        System.arraycopy(maske, 0, maska, z*mx*my, mx*my);
      }
      if(display) xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, "inside capillary volume eroded", false, maska);
	}
	//---------------------
    // create volume inside capillary
    if(verbose) System.out.println("create volume inside capillary");
	// voli is the same array as vol, so the volume is changed in place and every voxel outside the
	// interior becomes min.
	float[] voli = vol;
    for(int i=0; i<vol.length; i++){
      if(maska[i]) voli[i] = vol[i]; else voli[i] = min;
    }
    if(display) xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, voli, "inside capillary volume", false, 2);
    //---------------------
	float iMin = voli[0], iMax = voli[0];
    // The interior extremes are only printed.
    for(int i=0; i<voli.length; i++){
      if(voli[i]<iMin) iMin = voli[i];
      if(voli[i]>iMax) iMax = voli[i];
    }
    if(verbose) System.out.println("minimal / maximal image values inside capillary: "+iMin+", "+iMax);
	//---------------------
	// write 8 / 16 bit
    if(outputPath!=null){
	  if(verbose) System.out.println("write volume to "+outputPath);
      // Writes 16 bits only when the input had exactly 16 bits, whereas xnCapillary2 uses any
      // count above 8.
      xImageVolIO.writeVol(outputPath, preamble, false, numBits==16, voli, new int[] {mx, my, mz}, null);
    }
   }
   catch(Throwable thrown){
     throw sneakyThrow(thrown);
   }
  }
  ////////////////////////////////////////////////////////////////////////////////

// straigthen image between p11 / p12 and p21 / p22
  public static float[] straigthenLines(double[] p11, double[] p12, double[] p21, double[] p22, int mx, int my, float[] ima, int borderX, boolean inverse, xPolyfit2Df df){
   // The output has mx+2*borderX columns; each output pixel takes the value at the source column
   // that straigthen gives for it in the same row, and pixels whose source column lies outside 0
   // to mx-1 stay 0.
   float[] fnew = new float[(mx+2*borderX)*my];
   for(int y=0; y<my; y++){
    // x runs in input coordinates from -borderX, so it is shifted by borderX to index the output
    // row.
    for(int x=-borderX; x<mx+borderX; x++){
     double[] pp = straigthen(p11, p12, p21, p22, new double[] {x, y}, inverse);
	 if(0<=pp[0] && pp[0]<mx){
       fnew[x+borderX+y*(mx+2*borderX)] = (float)df.funcVal(ima, mx, pp[0], y);
	 }
    }
   }
   return fnew;
  }

  /**
   * Same mapping as the overload above, but the source column is rounded and read directly, so
   * 12.5 takes column 13 and 12.4 takes column 12.
   */
  public static float[] straigthenLines(double[] p11, double[] p12, double[] p21, double[] p22, int mx, int my, float[] ima, int borderX, boolean inverse){
   float[] fnew = new float[(mx+2*borderX)*my];
   for(int y=0; y<my; y++){
    for(int x=-borderX; x<mx+borderX; x++){
     double[] pp = straigthen(p11, p12, p21, p22, new double[] {x, y}, inverse);
     int xr = (int)Math.round(pp[0]);
	 if(0<=xr && xr<mx){
      fnew[x+borderX+y*(mx+2*borderX)] = ima[xr+y*mx];
	 }
    }
   }
   return fnew;
  }

  
	
////////////////////////////////////////////////////////////////////////////////
	
  // transform line from p11 to p12 and from p21 to p22 to straight lines (images only)
  public static double[] straigthen(double[] p11, double[] p12, double[] p21, double[] p22, double[] p, boolean inverse){
    // Each pair must lie on one row, because the formulas only use the x values of the pairs at
    // their own two rows.
    if(p11[1]!=p12[1] || p21[1]!=p22[1]) throw new IllegalArgumentException("p11 and p12 as well as p21 and p22 must have the same y coordinate");
    double x = 0, y = 0;
	if(!inverse){
     // Forward direction: maps a straightened column to the source column. With p11 (10,0), p12
     // (90,0), p21 (20,10), p22 (80,10), columns 15 and 85 map to 10 and 90 in row 0 and to 20 and
     // 80 in row 10, so each wall lands on the mean of its end columns; vertical walls such as
     // (10,0),(90,0),(10,10),(90,10) give the identity.
     x = (2*p[0]*(p11[0]-p12[0])*(p21[0]-p22[0])*(p11[1]-p21[1]) + (p12[0]*p21[0]-p11[0]*p22[0])*(-(p11[0]*p11[1])+p12[0]*p11[1]-p21[0]*p21[1]+p22[0]*p21[1]+(p11[0]-p12[0]+p21[0]-p22[0])*p[1]))/((p11[0]-p12[0]+p21[0]-p22[0])*(p11[0]*p11[1]-p12[0]*p11[1]-p21[0]*p21[1]+p22[0]*p21[1]+(-p11[0]+p12[0]+p21[0]-p22[0])*p[1]));
    } else{
     // Inverse direction: maps a source column to the straightened one; with the same points, 10
     // and 90 in row 0 map to 15 and 85.
     x = ((p11[0]-p12[0]+p21[0]-p22[0])*p[0]*(p11[0]*p11[1]-p12[0]*p11[1]-p21[0]*p21[1]+p22[0]*p21[1]+(-p11[0]+p12[0]+p21[0]-p22[0])*p[1]))/(2*(p11[0]-p12[0])*(p21[0]-p22[0])*(p11[1]-p21[1]))+(p12[0]*p21[0]-p11[0]*p22[0])*((-p11[1]+p[1])/((2*p21[0]-2*p22[0])*(-p11[1]+p21[1]))+(-p21[1]+p[1])/((-2*p11[0]+2*p12[0])*(p11[1]-p21[1])));
    }
	// Rows are never moved; the warp only shifts pixels within a row.
	y = p[1];
	return new double[] {x, y};
  }

////////////////////////////////////////////////////////////////////////////////
  
public static double[] gravityPoint(int mx, int my, boolean[] region){
 // Sums pixel coordinates of the set region in longs, as int sums overflow on large images (e.g.
 // 2048 x 2048).
 long x = 0;
 long y = 0;
 int cnt = 0;
 // i%mx is the column and i/mx the row of a set pixel.
 for(int i=0; i<mx*my; i++){
  if(!region[i]) continue;
  x += (i%mx);
  y += i/mx;
  cnt++;
 }
 // Integer division truncates, so pixels at columns 3 and 4 give 7/2 = 3; an empty region makes
 // cnt 0 and the division throws ArithmeticException.
 return new double[]{x/cnt, y/cnt};
}

  // rethrows checked exceptions of the called routines without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T{
    // Through type erasure the cast is unchecked, so any Throwable leaves with its own type
    // without being wrapped, and the method never returns normally.
    throw (T)thrown;
  }
   
}
