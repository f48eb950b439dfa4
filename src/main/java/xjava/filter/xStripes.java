package xjava.filter;

import jwave.transforms.wavelets.Wavelet;
import jwave.transforms.wavelets.WaveletBuilder;
import org.jtransforms.fft.DoubleFFT_1D;
import xjava.display.xDisplay;

// stripe removal filters
public class xStripes {

  // combined wavelet-Fourier filter of an mx x my image: the vertical details of the wavelet levels
  // in decompIds are damped near frequency 0 along y, which removes vertical stripes
  // (filterType 'f', extension "sym", orientation 0 = vertical stripes)
  public static double[] waveletFilt(int mx, int my, double[] ima, String waveletType, int[] decompIds, double filterWidth, char filterType, String extension, boolean verbose, boolean display, int orientation){
    double[][] f = filters(waveletType);
    double[] lo = f[0], hi = f[1], loR = f[2], hiR = f[3];
    int levels = 0;
    // Empty decompIds give 0 levels, and ima itself is returned.
    boolean[] filter = new boolean[1];
    for(int id : decompIds){
      // Levels run to the largest id. For example, {1, 3} decomposes 4 levels and filters levels 1
      // and 3.
      levels = Math.max(levels, id+1);
      if(filter.length<levels) filter = java.util.Arrays.copyOf(filter, levels);
      filter[id] = true;
    }
    // level l splits the approximation a (nx[l] x ny[l]) into a and the details h, v, d
    int[] nx = new int[levels+1], ny = new int[levels+1];
    nx[0] = mx; ny[0] = my;
    double[][] h = new double[levels][], v = new double[levels][], d = new double[levels][];
    double[] a = ima;
    for(int l=0; l<levels; l++){
      // Each step yields floor((n+L-1)/2) values. For example, n 100 with an 8-tap filter gives
      // 53.
      nx[l+1] = (nx[l]+lo.length-1)/2;
      ny[l+1] = (ny[l]+lo.length-1)/2;
      double[][] xs = dwt(a, nx[l], ny[l], 0, lo, hi);
      // Low along x then low along y gives the next approximation, and high along y gives h. From
      // the x highs, low along y gives v and high along y gives d.
      double[][] xlow = dwt(xs[0], nx[l+1], ny[l], 1, lo, hi);
      double[][] xhigh = dwt(xs[1], nx[l+1], ny[l], 1, lo, hi);
      a = xlow[0]; h[l] = xlow[1]; v[l] = xhigh[0]; d[l] = xhigh[1];
      if(verbose) System.out.println("level "+l+": "+nx[l]+" x "+ny[l]+" decomposed to "+nx[l+1]+" x "+ny[l+1]+(filter[l]?", vertical details filtered":""));
      // The approximation for the next level is already taken, so damping touches only this
      // level's v.
      if(filter[l]) fourierDamp(nx[l+1], ny[l+1], v[l], filterWidth);
    }
    for(int l=levels-1; l>=0; l--){
      // Undoes y first, then x, the reverse of the analysis.
      double[] xlow = idwt(a, h[l], nx[l+1], ny[l+1], 1, ny[l], loR, hiR);
      double[] xhigh = idwt(v[l], d[l], nx[l+1], ny[l+1], 1, ny[l], loR, hiR);
      a = idwt(xlow, xhigh, nx[l+1], ny[l], 0, nx[l], loR, hiR);
    }
    if(display) xDisplay.DispIma(mx, my, a, "wavelet-Fourier filtered image", true, 2);
    return a;
  }

  // decomposition and reconstruction filters {lo, hi, loR, hiR} of a wavelet named as the
  // program's help lists them, from jwave; jwave keeps some biorthogonal filters in reverse order
  // and some reconstruction high passes negated, so the first arrangement that reconstructs a
  // test signal is taken
  static double[][] filters(String type){
    String name = null;
    if(type.equals("haar") || type.equals("db1")) name = "Haar";
    else if(type.equals("dmey")) name = "Discrete Mayer";
    else if(type.matches("db\\d+")) name = "Daubechies "+type.substring(2);
    else if(type.matches("sym\\d+")) name = "Symlet "+type.substring(3);
    else if(type.matches("coif\\d+")) name = "Coiflet "+type.substring(4);
    else if(type.matches("bior\\d\\.\\d")) name = "BiOrthogonal "+type.substring(4).replace('.', '/');
    Wavelet wavelet = (name==null)?null:WaveletBuilder.create(name);
    if(wavelet==null) throw new IllegalArgumentException("wavelet type '"+type+"' is not available");
    double[] test = new double[32];
    // The values are irregular, so a wrong arrangement is unlikely to pass.
    for(int i=0; i<test.length; i++) test[i] = Math.sin(i*i);
    for(int arrangement=0; arrangement<3; arrangement++){
      double[][] f = {wavelet.getScalingDeComposition(), wavelet.getWaveletDeComposition(), wavelet.getScalingReConstruction(), wavelet.getWaveletReConstruction()};
      int len = f[0].length;
      // Arrangement 0 is jwave's order, 1 reverses both decomposition filters, and 2 also negates
      // hiR.
      if(arrangement>0){
        for(int i=0; i<len/2; i++){
          for(int k=0; k<2; k++){ double temp = f[k][i]; f[k][i] = f[k][len-1-i]; f[k][len-1-i] = temp; }
        }
      }
      if(arrangement>1) for(int i=0; i<len; i++) f[3][i] = -f[3][i];
      double[][] c = dwt(test, test.length, 1, 0, f[0], f[1]);
      double[] back = idwt(c[0], c[1], c[0].length, 1, 0, test.length, f[2], f[3]);
      double err = 0;
      for(int i=0; i<test.length; i++) err = Math.max(err, Math.abs(back[i]-test[i]));
      // Discrete Mayer's rounded coefficients reconstruct to about 1%
      if(err<0.05) return f;
    }
    throw new IllegalArgumentException("the jwave filters of wavelet type '"+type+"' do not reconstruct");
  }

  // index of element t along dir (0 x, 1 y) in line line of an image width pixels wide
  static int at(int t, int line, int width, int dir){
    return (dir==0)?t+line*width:line+t*width;
  }

  // one analysis step along x (dir 0) or y (dir 1) of an nx x ny image with symmetric extension:
  // {low, high}, each floor((n+L-1)/2) long along dir
  static double[][] dwt(double[] in, int nx, int ny, int dir, double[] lo, double[] hi){
    int len = lo.length, n = (dir==0)?nx:ny, lines = (dir==0)?ny:nx, nh = (n+len-1)/2;
    int width = (dir==0)?nh:nx;
    double[] low = new double[nh*lines], high = new double[nh*lines];
    for(int line=0; line<lines; line++){
      for(int i=0; i<nh; i++){
        double sl = 0, sh = 0;
        for(int j=0; j<len; j++){
          // half-sample symmetric extension: x[-1] = x[0], x[n] = x[n-1]
          int t = Math.floorMod(2*i+j+2-len, 2*n);
          if(t>=n) t = 2*n-1-t;
          double val = in[at(t, line, nx, dir)];
          sl += val*lo[j]; sh += val*hi[j];
        }
        low[at(i, line, width, dir)] = sl;
        high[at(i, line, width, dir)] = sh;
      }
    }
    return new double[][] {low, high};
  }

  // synthesis step along dir from low and high (nx x ny) back to length n along dir
  static double[] idwt(double[] low, double[] high, int nx, int ny, int dir, int n, double[] loR, double[] hiR){
    int len = loR.length, nc = (dir==0)?nx:ny, lines = (dir==0)?ny:nx;
    int width = (dir==0)?n:nx;
    // the central n of the upsampled and convolved signal
    int first = (2*nc+len-2-n)/2;
    double[] out = new double[n*lines];
    for(int line=0; line<lines; line++){
      for(int i=0; i<nc; i++){
        double al = low[at(i, line, nx, dir)], ah = high[at(i, line, nx, dir)];
        for(int j=0; j<len; j++){
          int t = 2*i+j-first;
          // Products falling outside 0..n-1 are dropped.
          if(0<=t && t<n) out[at(t, line, width, dir)] += al*loR[j]+ah*hiR[j];
        }
      }
    }
    return out;
  }

  // multiplies the Fourier transform along y of each column by 1 - exp(-k^2/(2 width^2))
  static void fourierDamp(int nx, int ny, double[] ima, double width){
    DoubleFFT_1D fft = new DoubleFFT_1D(ny);
    double[] c = new double[2*ny];
    for(int x=0; x<nx; x++){
      for(int y=0; y<ny; y++){ c[2*y] = ima[x+y*nx]; c[2*y+1] = 0; }
      fft.complexForward(c);
      for(int k=0; k<ny; k++){
        // Distance to frequency 0 from either end, so negative frequencies are damped like
        // positive ones: ny 8, k 7 gives 1.
        int kk = Math.min(k, ny-k);
        // g is 0 at kk 0, which removes each column's mean; at kk = width it is 1 - exp(-1/2),
        // about 0.39.
        double g = 1-Math.exp(-kk*kk/(2*width*width));
        c[2*k] *= g; c[2*k+1] *= g;
      }
      // The scaled inverse returns undamped data unchanged; only the real part is kept.
      fft.complexInverse(c, true);
      for(int y=0; y<ny; y++) ima[x+y*nx] = c[2*y];
    }
  }
}
