/*
 * Serves as a hash key for an API descriptor paired with its options. Equality compares both
 * through Equality.areEqual, yet a released key equals only itself, and hashCode returns the
 * stored hash field unchanged.
 */
package app.core;

public final class ApiKey<O extends ApiDescriptor.Options>  {
	private boolean released;
	private ApiDescriptor<O> api;
	private O options;
	private int hash;
	
    public final String getApiName() {
        return this.api.getName();
    }

    @Override
    public final int hashCode() {
        return this.hash;
    }

    @Override
    public final boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (object instanceof ApiKey) {
            ApiKey other = (ApiKey) object;
            if (this.released || other.released || !Equality.areEqual(this.api, other.api) || !Equality.areEqual(this.options, other.options)) {
                return false;
            }
            return true;
        }
        return false;
    }
	
	
}
