/*
 * Base type for responses; adds nothing to the inherited byte payload.
 */
package kz.prilano.network.request;

public abstract class NetworkResponse extends NetworkData
{
}
