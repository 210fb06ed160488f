/*
 * Rewrites a cache key map so that equivalent requests yield equal keys. getCacheKeyCalled() works
 * on the key's "params" map in a fixed order. It adds the logged-in user, drops the database
 * timezone when it equals the JVM default, and drops the configured ignored parameters. It then
 * swaps the first User-valued parameter for a UserImplThatComparesRoles that holds only the
 * tenant, user name and role names. The three bean properties switch these steps on or off.
 */
package com.brirenex.commons.datarator;

import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 *
 * the default cache key interceptor. It adds the logged in user, removes the DATABASE_TIMEZONE parameter
 * when it matches the default timezone, removes parameters provided from the ignoredParameters bean attribute,
 * and replaces a user parameter with a simpler value compared by tenant, user name and role names.
 *
 */
public class DefaultCacheKeyInterceptor implements CacheKeyInterceptor {

    /**
     * Parameter names removed from every key; null skips both the removal and the copy of the
     * parameter map.
     */
    private List ignoredParameters;
    private boolean addLoggedInUser = true;
    private boolean removeDatabaseTimeZoneIfSameAsDefault = true;

    private String DATABASE_TIMEZONE_PARAM = "DATABASE_TIMEZONE";

    /**
     * The key must be a Map; without a "params" entry it is returned unchanged. The user and
     * timezone steps change the caller's parameter map in place, while later removals work on a
     * copy when ignoredParameters is set.
     */
    @Override
    public Map<String,Object> getCacheKeyCalled(Object key) {
        Map keyMap = (Map)key;
        Map paramMap = (Map)keyMap.get("params");
        if (paramMap == null){
            return keyMap;
        }else {
            // set the user to the logged in user
            if (addLoggedInUser){
                Authentication auth =
                        SecurityContextHolder.getContext().getAuthentication();
                // Only a principal of the User type is added, under the name LoggedInUser, so it
                // becomes a candidate for the user swap below.
                if (auth != null && (auth.getPrincipal() instanceof User)) {
                    User userDetails = (User) auth.getPrincipal();
                    paramMap.put("LoggedInUser", userDetails);
                }
            }
        }
        // drop the database timezone when it is the same as the default timezone
        if (removeDatabaseTimeZoneIfSameAsDefault && paramMap.get(DATABASE_TIMEZONE_PARAM) != null && TimeZone.getDefault().equals(paramMap.get(DATABASE_TIMEZONE_PARAM))) {
            // The entry is removed only when its value equals TimeZone.getDefault(), so a
            // differing timezone still separates cache entries.
            paramMap.remove(DATABASE_TIMEZONE_PARAM);
        }

        // The copy is put back under "params", so the removals and the user swap below change only
        // the copy held by the key map.
        if (ignoredParameters != null){
            //copy the param map if you have to remove ignored parameters
            paramMap = new LinkedHashMap(paramMap);
            keyMap.put("params", paramMap);
            Iterator pi = ignoredParameters.iterator();
            while (pi.hasNext()){
                paramMap.remove(pi.next());
            }
        }
        if (paramMap.keySet() != null){
            // replace the first user parameter with a simpler user impl so that cache keys are stable
            Iterator pi = paramMap.keySet().iterator();
            String pkey = null;
            User u = null;
            // Stops at the first User value in iteration order; any later User values stay as they
            // are.
            while (pi.hasNext()){
                pkey = (String)pi.next();
                if (paramMap.get(pkey) instanceof User){
                    u = (User)paramMap.get(pkey);
                    // Removing the entry and putting it back moves it to the end of the iteration
                    // order in a LinkedHashMap.
                    pi.remove();
                    break;
                }
            }
            if (u != null){
                paramMap.put(pkey, new UserImplThatComparesRoles(u));
            }
            return keyMap;
        }
        return keyMap;
    }

    /**
     * Serializable replacement for a User whose equality depends only on the tenant, the user name
     * and the ordered list of role names, so two sessions of the same user with the same roles
     * give equal keys.
     */
    public static class UserImplThatComparesRoles implements Serializable{

	    private static final long serialVersionUID = 6567712629597079761L;
	    
	    private String tenantId;
        private String username;
        private List<String> roleNames;

        public UserImplThatComparesRoles(User u){
            setTenantId(u.getTenantId());
            setUsername(u.getUsername());
            // Role names are kept in the order getRoles() iterates, and the list equality below is
            // order-sensitive.
            Iterator ri = u.getRoles().iterator();
            roleNames = new ArrayList<String>();
            while (ri.hasNext()){
                Role r = (Role) ri.next();
                roleNames.add(r.getRoleName());
            }
        }
        public String getTenantId() {
            return tenantId;
        }
        public void setTenantId(String tenantId) {
            this.tenantId = tenantId;
        }
        public String getUsername() {
            return username;
        }
        public void setUsername(String username) {
            this.username = username;
        }
        public List<String> getRoleNames() {
            return roleNames;
        }
        public void setRoleNames(List<String> roleNames) {
            this.roleNames = roleNames;
        }
        @Override
        public String toString(){
            return "tenantId="+getTenantId()+", username="+getUsername()+", roles="+ roleNames;
        }
        /**
         * Compares the same three fields that hashCode() uses, so equal keys also get equal hash
         * codes.
         */
        @Override
        public boolean equals(Object other){
            if ( !(other instanceof UserImplThatComparesRoles) ) return false;
            UserImplThatComparesRoles castOther = (UserImplThatComparesRoles) other;
            return new EqualsBuilder()
                    .append(this.getTenantId(), castOther.getTenantId() )
                    .append(this.getUsername(), castOther.getUsername() )
                    .append(this.roleNames, castOther.roleNames )
                    .isEquals();
        }

        @Override
        public int hashCode(){
            return new HashCodeBuilder()
                    .append(this.getTenantId())
                    .append(this.getUsername())  
                    .append(this.roleNames)
                    .toHashCode();
        }

    }

    public List getIgnoredParameters() {
        return ignoredParameters;
    }

    public void setIgnoredParameters(List ignoredParameters) {
        this.ignoredParameters = ignoredParameters;
    }

    public void setAddLoggedInUser(boolean addLoggedInUser) {
        this.addLoggedInUser = addLoggedInUser;
    }

    public boolean isAddLoggedInUser() {
        return addLoggedInUser;
    }

    public boolean isRemoveDatabaseTimeZoneIfSameAsDefault() {
        return removeDatabaseTimeZoneIfSameAsDefault;
    }

    public void setRemoveDatabaseTimeZoneIfSameAsDefault(
            boolean removeDatabaseTimeZoneIfSameAsDefault) {
        this.removeDatabaseTimeZoneIfSameAsDefault = removeDatabaseTimeZoneIfSameAsDefault;
    }
}
