/*
 * Defines the billing call and its Binder plumbing: Stub.asInterface turns the IBinder from a
 * service connection into an IMarketBillingService, and Proxy carries each sendBillingRequest
 * across the process boundary as one parcel transaction marked with the interface descriptor.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The store's bound in-app billing interface (version 2): one call, a request Bundle in and a
 * response Bundle out. A service in this process is used directly, a remote one through Proxy.
 */
public interface IMarketBillingService extends IInterface
{
    Bundle sendBillingRequest(Bundle bundle) throws RemoteException;
    
    abstract class Stub extends Binder implements IMarketBillingService
    {
        static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";
        
        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }
        
        /**
         * A null binder gives null; a binder that registered this descriptor in this process is
         * returned as is, and any other is wrapped in a new Proxy.
         */
        public static IMarketBillingService asInterface(IBinder binder)
        {
            if (binder == null)
                return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return (local instanceof IMarketBillingService) ? (IMarketBillingService) local : new Proxy(binder);
        }
        
        @Override
        public IBinder asBinder()
        {
            return this;
        }
    }
    
    class Proxy implements IMarketBillingService
    {
        private final IBinder mRemote;
        
        Proxy(IBinder remote)
        {
            mRemote = remote;
        }
        
        @Override
        public IBinder asBinder()
        {
            return mRemote;
        }
        
        @Override
        public Bundle sendBillingRequest(Bundle bundle) throws RemoteException
        {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try
            {
                data.writeInterfaceToken(Stub.DESCRIPTOR);
                // A 1 ahead of the Bundle marks it as present, the same non-null flag that is read
                // back from the reply; bundle itself must not be null, since writeToParcel is
                // called on it.
                data.writeInt(1);
                bundle.writeToParcel(data, 0);
                // The one method uses the first transaction code, and flag 0 makes the call wait
                // for the reply.
                mRemote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                // Rethrows any exception the service wrote into the reply before a result is read.
                reply.readException();
                return (reply.readInt() != 0) ? Bundle.CREATOR.createFromParcel(reply) : null;
            }
            finally
            {
                // Both parcels go back to the pool whether the call returns or throws.
                reply.recycle();
                data.recycle();
            }
        }
    }
}
