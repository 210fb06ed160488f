package com.brirenex.jasperserver.api.metadata.user.domain.impl.client;

import com.brirenex.jasperserver.api.metadata.user.domain.User;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/** Stand-in for the host server's MetadataUserDetails (the server is not part of this program): only the members this code calls. The signed-in user as Spring Security sees it. */
public class MetadataUserDetails implements UserDetails, User {
    private final String username;
    private final String tenantId;

    public MetadataUserDetails(String username, String tenantId) {
        this.username = username;
        this.tenantId = tenantId;
    }

    public String getTenantId() { return tenantId; }
    public String getUsername() { return username; }
    public Set getRoles() { return Collections.emptySet(); }
    public Collection<? extends GrantedAuthority> getAuthorities() { return Collections.emptyList(); }
    public String getPassword() { return null; }
    public boolean isAccountNonExpired() { return true; }
    public boolean isAccountNonLocked() { return true; }
    public boolean isCredentialsNonExpired() { return true; }
    public boolean isEnabled() { return true; }
}
