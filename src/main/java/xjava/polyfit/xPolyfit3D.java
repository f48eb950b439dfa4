package xjava.polyfit;

// 3D least-squares polynomial fit over the anzpnt^3 voxels around a point (see xPolyfit)
public class xPolyfit3D extends xPolyfit
{ public xPolyfit3D(int anzpnt, int anzkoeff, boolean doMaxgrad)
  { super(anzpnt, anzkoeff, doMaxgrad, 3);
  }

  // fitted value at voxel position (x, y, z) of an nx x ny x nz volume, slice after slice
  public double funcVal(double[] data, int nx, int ny, double x, double y, double z)
  { return fit(i -> data[i], new int[] { nx, ny, data.length / (nx * ny) }, x, y, z);
  }
}
