package com.taobao.diamond.client.impl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TenantUtilTest {

    /**
     * Run outside the build, without that property, this fails.
     */
    @Test
    public void defaultTenantComesFromTheJvmProperty() {
        // pom.xml sets DIAMOND_DEFAULT_TENANT for the test JVM.
        assertEquals("tenant_1", TenantUtil.getDefaultTenant());
    }
}
