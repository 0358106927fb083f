/*
 * Holds an XAResource for BTM without any connection behind it. The handle is null, the list of
 * sub-holders is empty and no release date is kept, so only the XAResource, the resource bean and
 * the holder state carry meaning.
 */
package com.garletia.mule.runtime.bti.internal.xa;

import bitronix.tm.resource.common.AbstractXAResourceHolder;
import bitronix.tm.resource.common.ResourceBean;
import bitronix.tm.resource.common.XAResourceHolder;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.transaction.xa.XAResource;

public class QueueSessionResourceHolder extends AbstractXAResourceHolder {

  /**
   * Read once when the class loads, from the system property named after this class with an
   * .ALLOC_RECORD suffix. Only the value true, in any letter case, turns it on.
   */
  private static final boolean ALLOC_RECORD =
      Boolean.getBoolean(QueueSessionResourceHolder.class.getName() + ".ALLOC_RECORD");

  private final XAResource xaResource;
  private final ResourceBean resourceBean;

  private final StackTraceElement[] creationStack;
  private final String threadName;

  public QueueSessionResourceHolder(XAResource xaResource, ResourceBean resourceBean) {
    this.xaResource = xaResource;
    this.resourceBean = resourceBean;
    // When it is on, each holder captures the stack and thread name of the code that created it;
    // otherwise both stay null.
    if (ALLOC_RECORD) {
      this.creationStack = Thread.currentThread().getStackTrace();
      this.threadName = Thread.currentThread().getName();
    } else {
      this.creationStack = null;
      this.threadName = null;
    }
  }

  public XAResource getXAResource() {
    return xaResource;
  }

  public ResourceBean getResourceBean() {
    return resourceBean;
  }

  public List<XAResourceHolder> getXAResourceHolders() {
    return Collections.emptyList();
  }

  public Object getConnectionHandle() throws Exception {
    return null;
  }

  /**
   * Closing only moves the state to STATE_CLOSED. The XAResource itself is left untouched.
   */
  public void close() throws Exception {
    setState(STATE_CLOSED);
  }

  public Date getLastReleaseDate() {
    return null;
  }
}
