package xjava.polyfit;

// coordinate transforms of float volumes, values fitted by an xPolyfit2Df
public class xTransformFuncF {

  // volume mx x my x mz (slice after slice) to sagittal planes through the axis (gx, gy):
  // plane y at the angle pi*y/mcyly, its column x the signed distance x - mcylx/2 from the axis,
  // its row z the slice, laid out x + z*mcylx + y*mcylx*mz; fill outside the slice
  public static float[] xcart2cyl2(int mx, int my, int mz, int mcylx, int mcyly, double gx, double gy, float[] vol, float fill, xPolyfit2Df df){
    float[] cyl = new float[mcylx*mz*mcyly];
    float[] slice = new float[mx*my];
    for(int z=0; z<mz; z++){
      System.arraycopy(vol, z*mx*my, slice, 0, mx*my);
      for(int y=0; y<mcyly; y++){
        // Angles only run 0..pi; the negative distances cover the other half.
        double cos = Math.cos(Math.PI*y/mcyly), sin = Math.sin(Math.PI*y/mcyly);
        for(int x=0; x<mcylx; x++){
          // mcylx/2 is integer division, e.g. mcylx 7 gives distances -3..3.
          double px = gx+(x-mcylx/2)*cos, py = gy+(x-mcylx/2)*sin;
          // The bounds are pixel indices 0..mx-1, with no 0.5 shift as in xTransformFunc.
          cyl[x+z*mcylx+y*mcylx*mz] = (0<=px && px<=mx-1 && 0<=py && py<=my-1)?(float)df.funcVal(slice, mx, px, py):fill;
        }
      }
    }
    return cyl;
  }

  // inverse of xcart2cyl2: sagittal planes back to an mx x my x mz volume; fill beyond the planes
  public static float[] xcyl2cart2(int mcylx, int mcyly, int mx, int my, int mz, double gx, double gy, float[] cyl, float fill, xPolyfit2Df df){
    float[] vol = new float[mx*my*mz];
    float[] plane = new float[mcylx*mcyly];
    for(int z=0; z<mz; z++){
      // row z of every plane: an mcylx x mcyly image of distance and angle
      for(int y=0; y<mcyly; y++) System.arraycopy(cyl, z*mcylx+y*mcylx*mz, plane, y*mcylx, mcylx);
      for(int y=0; y<my; y++){
        for(int x=0; x<mx; x++){
          double r = Math.hypot(x-gx, y-gy), phi = Math.atan2(y-gy, x-gx);
          if(phi<0) phi += 2*Math.PI;
          // an angle of pi or more is the angle less pi at the negative distance
          if(phi>=Math.PI){ phi -= Math.PI; r = -r; }
          double px = r+mcylx/2, py = phi*mcyly/Math.PI;
          // Only the distance is tested; an angle row past the last plane is handled by the window
          // that funcVal moves inside.
          vol[x+y*mx+z*mx*my] = (0<=px && px<=mcylx-1)?(float)df.funcVal(plane, mcylx, px, py):fill;
        }
      }
    }
    return vol;
  }
}
