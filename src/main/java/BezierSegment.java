public final class BezierSegment {
	public int []curves;
	public int []lines;
	
	public BezierSegment(int []points,int []flags)
	{
		this.curves=points;
		this.lines=flags;
	}
}
