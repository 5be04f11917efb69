public final class BezierSegment {
	public int []points;
	public int []flags;
	
	public BezierSegment(int []points,int []flags)
	{
		this.points=points;
		this.flags=flags;
	}
}
