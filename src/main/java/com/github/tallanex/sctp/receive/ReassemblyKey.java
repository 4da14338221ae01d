/*
 * Orders reassembly keys and gives the key that directly follows one.
 */
package com.github.tallanex.sctp.receive;

interface ReassemblyKey<K extends ReassemblyKey<K>> extends Comparable<K> {

    K next();

}
