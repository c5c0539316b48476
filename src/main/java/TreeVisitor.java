/**
 * Holds SoftKey head and tail fields, a Menu, the owning BrowserContext, a RepaintHandler, a
 * label, flags, a first and second SoftKey, a RenderSettings entry, a count and an index, with
 * null, -1 or 0 defaults. Every visit method has an empty body, so within this class only the
 * two-argument constructor and setRange assign fields.
 */
public class TreeVisitor
{
  SoftKey head = null;

  SoftKey tail = null;

  Menu context = null;

  BrowserContext owner = null;

  RepaintHandler config = null;

  String label = null;

  short flags = -1;

  SoftKey first = null;

  SoftKey second = null;

  RenderSettings entry = null;

  int count = 0;

  int index = -1;

  public TreeVisitor()
  {
  }

  public TreeVisitor(BrowserContext paramBrowserContext, RepaintHandler paramRepaintHandler)
  {
    this.owner = paramBrowserContext;
    this.config = paramRepaintHandler;
  }

  public void visitLabel(RenderSettings paramRenderSettings)
  {
  }

  public void visitNode(SoftKey key)
  {
  }

  public void visitInt(int paramInt)
  {
  }

  public void visitByte(byte paramByte)
  {
  }

  public void visitByteValue(byte paramByte, Object paramObject)
  {
  }

  public void setRange(SoftKey first, SoftKey second)
  {
    this.first = first;
    this.second = second;
  }
}
