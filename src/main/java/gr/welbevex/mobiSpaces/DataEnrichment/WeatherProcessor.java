/*
 * Reads a gridded weather dataset opened through the NetCDF library and builds, for a latitude,
 * longitude and epoch-second time, a delimited record of one interpolated value per selected
 * variable. The constructor runs prepareVarNames once. It loads every coordinate variable named by
 * some variable's dimensions into cache as a double array, converting reftime axes to epoch
 * seconds, and reads each selected variable of three or more dimensions in full into varCache.
 * getFixedRecord calls getRawData, which brackets the point on each variable's lat, lon and
 * reftime axes with getIndex and reads the eight surrounding grid values into a RawData for
 * interpolation. getHeader gives the variable names in the same sorted order as the record fields.
 */
package gr.welbevex.mobiSpaces.DataEnrichment;

import gr.welbevex.mobiSpaces.Utils.Common;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeSet;

import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

public class WeatherProcessor 
{
	private NetcdfFile ncf;
	/**
	 * Coordinate arrays keyed by dimension full name; a coordinate that failed to load has no
	 * entry here, so its lookup returns null.
	 */
	private HashMap<String,double[]> cache=new HashMap<String, double[]>();
	/**
	 * Whole data arrays keyed by variable full name, exactly as copyToNDJavaArray returned them;
	 * readValue only handles four-dimensional double or float arrays.
	 */
	private HashMap<String,Object> varCache=new HashMap<String, Object>();
	/**
	 * Sorted variable names; this order fixes both the header columns and the field order of every
	 * record.
	 */
	private String[] varNames=null;
	/**
	 * Built lazily by getHeader and reused afterwards.
	 */
	private String header="";
	private boolean debug=false;
	//--------------------------------------------------------
	public WeatherProcessor(NetcdfFile gribFile) throws Exception
	{
		this.ncf=gribFile;
		prepareVarNames();
		// Short selections are printed by name, longer ones only as a count.
		if (varNames.length<15)
			System.out.println("Selected weather variables "+getHeader());
		else	
			System.out.println("Selected "+varNames.length+" weather variables "); 
	}
	//------------------------------------------------------------------
	private void prepareVarNames()
	{
		List<Variable> variables=ncf.getVariables();
		// Coordinate variables must be found first so that getComplexVariables can run beside them
		// and cache can hold their axes.
		HashSet<Variable> primitives=getPrimitiveVars(variables);
		varNames=getComplexVariables(variables,primitives);
		
		for (Variable v : primitives)
		{
			try
			{
				if (v==null) continue;
				if (v.getFullName()==null) continue;
				// The contains test also matches suffixed names such as a second reftime axis, so
				// every reftime variant gets the epoch conversion.
				if (!v.getFullName().contains("/reftime"))
					cache.put(v.getFullName(), asDoubleArray(v.read().copyTo1DJavaArray()));
				else{
					cache.put(v.getFullName(), convertRefiTimeUnits(v.read().copyTo1DJavaArray(),v.getUnitsString()));
				}
			}
			catch (Exception ee)
			{
				// A failed read leaves the axis uncached; getRawData will later receive null for
				// it.
				ee.printStackTrace();
			}
		}
		for (String s : varNames)
		{
			try
			{
				// If findVariable returns null, the exception is printed and the variable has no
				// varCache entry, so readValue yields 0 for it.
				varCache.put(s, ncf.findVariable(s).read().copyToNDJavaArray());
			}
			catch (Exception ee)
			{
				ee.printStackTrace();
			}
		}
	}
	//----------------------------------------------------------
	// converts "hour since <UTC date>" offsets to epoch seconds
	private double[] convertRefiTimeUnits(Object values,String units) throws Exception
	{
		String[] parts=units.split(" since ");
		long ts=0;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Drops the date's final character, such as a trailing zone letter, and swaps the ISO 'T'
		// for a space to fit the pattern.
		String dt=parts[1].substring(0,parts[1].length()-1).replace("T", " ");
		long t0=sdf.parse(dt).getTime()/1000;
		// Only hour offsets are supported; any other unit ends the process.
		if (parts[0].equalsIgnoreCase("hour"))
			ts=3600;
		else 
			try {throw new Exception("Unhandled unit in: "+units);}catch (Exception e){
				e.printStackTrace();System.exit(-1);
			}
		// Expects the axis as double[]; any other element type fails the cast, and prepareVarNames
		// prints the error.
		double[] raw=(double[])values;
		double[] result=new double[raw.length];
		for (int i=0;i<raw.length;i++)
		{
			// Example: a raw offset of 6 hours becomes t0 + 6*3600 = t0 + 21600 epoch seconds.
			result[i]=t0+raw[i]*ts;
		}
		return result;
	}
	//-----------------------------------------------------------
	private HashSet<Variable> getPrimitiveVars(List<Variable> variables) 
	{
		HashSet<Variable> result=new HashSet<Variable>();
		for (Variable v : variables)
		{
			List<Dimension> d=v.getDimensions();
			for (Dimension x : d)
			{
				if (x.getFullName()==null) continue;
				// A dimension without a matching variable adds null to the set; prepareVarNames
				// skips it.
				result.add(ncf.findVariable(x.getFullName()));
			}
		}
		return result;
	}
	//---------------------------------------------------------------------
	private boolean filter(String f)
	{
		// Bounds arrays are excluded even when they have enough dimensions.
		if (f.contains("time1_bounds")) return false;
		// The Best/ group repeats the TwoD/ variables without their reftime dimension.
		if (f.startsWith("Best/")) return false;
		return true;
	}
	//-----------------------------------------------------------------------
	private String[] getComplexVariables(List<Variable> variables,HashSet<Variable> primitives) 
	{
		TreeSet<String> result=new TreeSet<String>();
		for (Variable v : variables)
		{
			if (v.getFullName()==null) continue;
			if (!filter(v.getFullName())) continue;
			// Only variables of three or more dimensions are data fields; the TreeSet sorts the
			// names and drops duplicates.
			if ( v.getDimensions().size()<3) continue;
			result.add(v.getFullName());
		}
		String[] names=new String[result.size()];
		int i=0;
		for (String s : result)
		{
			names[i++]=s;
		}
		return names;
	}
	//----------------------------------------------------------------------------
	private RawData[] getRawData(double lat,double lon,long time)
	{
		RawData[] result=new RawData[varNames.length];
		for (int i=0;i<varNames.length;i++)
		{
			RawData r=new RawData();
			double[] myLAT=getLATarrayFor(varNames[i]);
			double[] myLON=getLONarrayFor(varNames[i]);
			double[] myREFTIME=getREFTIMEarrayFor(varNames[i]);
				
			// The query time is passed as a double and compared with the epoch-second reftime
			// axis.
			int[] latI=getIndex(myLAT, lat,varNames[i]+" lat");
			int[] lonI=getIndex(myLON, lon,varNames[i]+" lon");
			int[] reftimeI=getIndex(myREFTIME, time,varNames[i]+" reftime");
			
			r.lat=new double[] {myLAT[latI[0]],myLAT[latI[1]]};
			r.lon=new double[] {myLON[lonI[0]],myLON[lonI[1]]};
			r.t=new long[] {Math.round(myREFTIME[reftimeI[0]]),Math.round(myREFTIME[reftimeI[1]])};
			Variable v=ncf.findVariable(varNames[i]);
			
			// Names read vXY_T: X is the lon bracket index, Y the lat bracket index, T the reftime
			// bracket; readValue takes lon before lat.
			double v00_0=readValue(v, lonI[0], latI[0],reftimeI[0]);
			double v01_0=readValue(v,lonI[0], latI[1],reftimeI[0]);
			double v11_0=readValue(v,lonI[1], latI[1],reftimeI[0]);
			double v10_0=readValue(v,lonI[1], latI[0],reftimeI[0]);
			
			double v00_1=readValue(v, lonI[0], latI[0],reftimeI[1]);
			double v01_1=readValue(v,lonI[0], latI[1],reftimeI[1]);
			double v11_1=readValue(v,lonI[1], latI[1],reftimeI[1]);
			double v10_1=readValue(v,lonI[1], latI[0],reftimeI[1]);
			r.setValuesT0(v00_0,v01_0,v11_0,v10_0);
			r.setValuesT1(v00_1,v01_1,v11_1,v10_1);
			result[i]=r;
		}
		return result;
	}
	//------------------------------------------------------------------------------
	private double readValue(Variable v, int lon, int lat,int reftime) 
	{
		try
		{
			Object o=varCache.get(v.getFullName());
			if (o instanceof double[][][][]) 
			{
				// Layout assumed is [reftime][level][lat][lon], always taking the first level; NaN
				// becomes 0.
				double d=((double[][][][])o)[reftime][0][lat][lon];
				if (Double.isNaN(d)) return 0;
				else
					return d;
			}
			else if (o instanceof float[][][][]) 
			{
				double d=((float[][][][])o)[reftime][0][lat][lon];
				if (Double.isNaN(d)) return 0;
				else
					return d;
			}
			else
				return 0;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return 0;
		}
	}
	//------------------------------------------------------------------------------
	private void log(String filename,String data)
	{
		// Appends one line with a local-time stamp to the named file, creating the file if needed.
		long now=System.currentTimeMillis();
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String d="["+sdf1.format(now)+"],"+data;
		try(BufferedWriter writer=new BufferedWriter(new FileWriter(filename,true))) 
		{
			// Adds a trailing newline only when missing, so each call writes exactly one line.
			d=(d.endsWith("\n")? d : d+"\n");
			writer.append(d);
			writer.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	//---------------------------------------------------------------------------------
	private double[] getLATarrayFor(String varName)
	{
		try
		{
			List<Dimension> dim=ncf.findVariable(varName).getDimensions();
			for (Dimension d : dim)
			{
				if (d.getFullName()==null) continue;
				// Matched by name suffix; the first dimension ending in "/lat" wins.
				if (d.getFullName().endsWith("/lat")) return cache.get(d.getFullName());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		System.out.println("LAT NOT FOUND FOR VARIABLE "+varName);
		return null;
	}
	//---------------------------------------------------------------------------------
	private double[] getLONarrayFor(String varName)
	{
		try
		{
			List<Dimension> dim=ncf.findVariable(varName).getDimensions();
			for (Dimension d : dim)
			{
				if (d.getFullName()==null) continue;
				if (d.getFullName().endsWith("/lon")) return cache.get(d.getFullName());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		System.out.println("LON NOT FOUND FOR VARIABLE "+varName);
		return null;
	}
	//--------------------------------------------------------------------------------------
	private double[] getREFTIMEarrayFor(String varName)
	{
		try
		{
			
			Variable var=ncf.findVariable(varName);
			List<Dimension> dim=var.getDimensions();
			for (Dimension d : dim)
			{
				if (d.getFullName()==null) continue;
				// Uses contains rather than endsWith, so suffixed reftime dimensions match too.
				if (d.getFullName().contains("/reftime")) return cache.get(d.getFullName());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		System.out.println("REFTIME NOT FOUND FOR VARIABLE "+varName);
		return null;
	}
	//--------------------------------------------------------------------------
	private double[] asDoubleArray(Object o)
	{
		if (o instanceof double[])
			return (double[])o;
		if (o instanceof float[])
		{
			float[] tmp=(float[])o;
			double[] r=new double[tmp.length];
			for (int i=0;i<tmp.length;i++)
			{
				// Float axes are widened to double so that every cached axis shares one type.
				r[i]=tmp[i];
			}
			return r;
		}
		// Any other element type yields null, and no cache entry holding a real axis is created
		// for it.
		System.out.println("UNHANDLDED DATATYPE "+o.getClass());
		return null;
	}
	//-----------------------------------------------------------------------------------
	//FOR RUNTIME USE
	public String getFixedRecord(double lat,double lon,long time,String delim)
	{
		RawData[] data=getRawData(lat,lon,time);
		String record="";
		for (RawData d : data)
		{
			// interpolate takes lon before lat, matching readValue's order.
			String s=String.valueOf(d.interpolate(lon, lat, time));
			if (record.isEmpty())
				record=s;
			else
				record=record+delim+s;
		}
		// With no selected variables the record is the empty string.
		return record;
	}
	//--------------------------------------------------------------------
	//FOR DEBUG USE
	public void debugData(double lat,double lon,long time,String delim)
	{
		RawData[] data=getRawData(lat,lon,time);
		for (RawData d : data)
		{
			System.out.println(d);
		}
	}
	//----------------------------------------------------------------------
	public String getHeader()
	{
		// If there are no variables, header stays empty and is rebuilt on each call.
		if (!header.isEmpty()) return header;
		String[] names=getVariables();
		for (String s : names)
		{
			if (header.isEmpty())
				header=s;
			else
				header=header+","+s;
		}
		return header;
	}
	//----------------------------------------------------------------------
	public String[] getVariables()
	{
		// After construction varNames is always set, so this returns the record order; the listing
		// below runs only when it is still null.
		if (varNames!=null) return varNames;
		LinkedList<String> tmp=new LinkedList<String>();
		for (Variable u : ncf.getVariables())
		{
			String v=u.getFullName();
			if (v.contains("/lat")) continue;
			else if (v.contains("/lon")) continue;
			else if (v.contains("/time")) continue;
			else if (v.contains("/reftime")) continue;
			else tmp.add(v);
		}
		varNames=new String[tmp.size()];
		tmp.toArray(varNames);
		Arrays.sort(varNames);
		return varNames;
	}
	//----------------------------------------------------------------
	// returns the pair of grid indices enclosing v; clamps to the edge when v is out of range
	private int[] getIndex(double[] values, double v,String debug) 
	{
		// Axes may ascend or descend, such as latitude listed from north to south; needs at least
		// two values.
		int direction=(values[1]-values[0]>0? 1 : -1);
		int j=0,k=0;
		if (direction<0) j=1;
		if (direction>0) k=1;
		// Ascending axes test pairs (i, i+1) for i up to length-2; descending axes test pairs (i,
		// i-1) for i from 1.
		for (int i=j;i<(values.length-k);i++)
		{
			double diffStart=(values[i]-v);
			double diffEnd=(values[i+direction]-v);
			// Example: descending {50,49,48} with v=48.5 fails at i=1 and succeeds at i=2,
			// returning {1,2}; a value equal to a grid point matches, because both tests include
			// equality.
			if ( (diffStart<=0) && (diffEnd>=0))
			{
				if (direction>0)
					return new int[] {i,(i+direction)};
				else	
					return new int[] {(i+direction),i};
			}
		}
		String diff="";
		if (debug.contains("reftime"))
		{
			// Axis values are seconds, so the gap is scaled to milliseconds before formatting.
			if (v<values[0])
				diff=Common.millis2human((long)(values[0]*1000-v*1000))+" BEFORE";
			else
				diff=Common.millis2human((long)(v*1000 -values[values.length-1]*1000))+" AFTER";
			System.out.println(debug+": VALUE "+v+" OUT OF BOUNDS:["+values[0]+","+values[values.length-1]+"]"+diff);
		}
		else
			System.out.println(debug+": VALUE "+v+" OUT OF BOUNDS:["+values[0]+","+values[values.length-1]+"]");
		
		// Both indices are the same, giving a zero-width cell; v below values[0] returns {0,0},
		// otherwise the last index.
		if ((v-values[0])<0)
			return new int[] {0,0};
		else
			return new int[] {values.length-1,values.length-1};
	}
}
