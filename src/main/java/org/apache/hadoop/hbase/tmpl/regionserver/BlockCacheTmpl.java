/*
 * Renders a block cache view through the Jamon template engine, taking a cache configuration, a
 * Hadoop Configuration and a BlockCache as arguments. renderNoFlush stores the three arguments in
 * this proxy's ImplData holder and then asks the template manager to build the implementation,
 * which is constructed from that same holder and does the actual writing. render adds a flush of
 * the writer, and makeRenderer wraps the whole call so it runs later. reset() is called after each
 * successful render.
 */
package org.apache.hadoop.hbase.tmpl.regionserver;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.io.hfile.BlockCache;
import org.apache.hadoop.hbase.io.hfile.CacheConfig;
import org.apache.hadoop.hbase.shaded.org.jamon.annotations.Template;

/**
 * The annotation lists the three required arguments with their types, in the same order as the
 * parameters of render and renderNoFlush.
 */
@Template(
  signature = "49FEC4D9194EC6D65E2CFEAF827B91C3",
  requiredArguments = {
    @org.apache.hadoop.hbase.shaded.org.jamon.annotations.Argument(name = "cacheConfig",
        type = "CacheConfig"),
    @org.apache.hadoop.hbase.shaded.org.jamon.annotations.Argument(name = "config",
        type = "Configuration"),
    @org.apache.hadoop.hbase.shaded.org.jamon.annotations.Argument(name = "bc",
        type = "BlockCache") })
public class BlockCacheTmpl extends org.apache.hadoop.hbase.shaded.org.jamon.AbstractTemplateProxy
{
  public BlockCacheTmpl(org.apache.hadoop.hbase.shaded.org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // Lets a caller use a template path other than the default path used by the no-argument
  // constructor.
  protected BlockCacheTmpl(String p_path)
  {
    super(p_path);
  }
  
  public BlockCacheTmpl()
  {
    super("/org/apache/hadoop/hbase/tmpl/regionserver/BlockCacheTmpl");
  }
  
  // Carries the arguments from renderNoFlush to the implementation, which receives this holder
  // when it is constructed.
  public static class ImplData
    extends org.apache.hadoop.hbase.shaded.org.jamon.AbstractTemplateProxy.ImplData
  {
    private CacheConfig m_cacheConfig;
    public void setCacheConfig(CacheConfig p_cacheConfig) { m_cacheConfig = p_cacheConfig; }
    public CacheConfig getCacheConfig() { return m_cacheConfig; }
    
    private Configuration m_config;
    public void setConfig(Configuration p_config) { m_config = p_config; }
    public Configuration getConfig() { return m_config; }
    
    private BlockCache m_bc;
    public void setBc(BlockCache p_bc) { m_bc = p_bc; }
    public BlockCache getBc() { return m_bc; }
  }
  
  public interface Intf
    extends org.apache.hadoop.hbase.shaded.org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  
  @Override
  protected org.apache.hadoop.hbase.shaded.org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new BlockCacheTmpl.ImplData();
  }
  
  @Override
  public BlockCacheTmpl.ImplData getImplData()
  {
    return ((BlockCacheTmpl.ImplData)(super.getImplData()));
  }
  
  
  
  @Override
  public org.apache.hadoop.hbase.shaded.org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.apache.hadoop.hbase.shaded.org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Only a constructor taking exactly (TemplateManager, ImplData) is accepted; any other shape
      // throws a checked exception, which gets wrapped below.
      return p_class.getConstructor(
        new Class [] { org.apache.hadoop.hbase.shaded.org.jamon.TemplateManager.class, BlockCacheTmpl.ImplData.class }).newInstance(
        new Object[] { getTemplateManager(), getImplData() });
    }
    catch(RuntimeException e)
    {
      // Runtime exceptions are rethrown unchanged, so only checked reflection failures end up
      // wrapped.
      throw e;
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  
  @Override
  protected org.apache.hadoop.hbase.shaded.org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new BlockCacheTmplImpl(getTemplateManager(), getImplData());
  }
  
  public org.apache.hadoop.hbase.shaded.org.jamon.Renderer makeRenderer(final CacheConfig cacheConfig, final Configuration config, final BlockCache bc)
  {
    // The arguments are captured now, but nothing is written until renderTo is called.
    return new org.apache.hadoop.hbase.shaded.org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        BlockCacheTmpl.this.render(jamonWriter, cacheConfig, config, bc);
      }
    };
  }
  public void render(java.io.Writer jamonWriter, final CacheConfig cacheConfig, final Configuration config, final BlockCache bc)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, cacheConfig, config, bc);
    // Flushing happens only here; renderNoFlush leaves buffered output to the caller.
    jamonWriter.flush();
  }
  public void renderNoFlush(java.io.Writer jamonWriter, final CacheConfig cacheConfig, final Configuration config, final BlockCache bc)
    throws java.io.IOException
  {
    BlockCacheTmpl.ImplData implData = getImplData();
    // These setters must run before constructImpl at 122, because the implementation is built from
    // getImplData().
    implData.setCacheConfig(cacheConfig);
    implData.setConfig(config);
    implData.setBc(bc);
    BlockCacheTmpl.Intf instance = (BlockCacheTmpl.Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
}
