/**
 * Holds one path segment's curve and line arrays, kept by reference.
 */
public final class BezierSegment {
	public int []curves;
	public int []lines;
	
	public BezierSegment(int []curves,int []lines)
	{
		this.curves=curves;
		this.lines=lines;
	}
}
