/*
 * Stand-in for the FaCT++ reasoner factory of the OWL API 3 bindings. FaCT++ is native code
 * that no package registry serves for OWL API 3, so this factory hands every request on to
 * HermiT; the reasoner name "FaCT++" then answers as HermiT does.
 */
package uk.ac.manchester.cs.factplusplus.owlapiv3;

import org.semanticweb.HermiT.Reasoner;

public class FaCTPlusPlusReasonerFactory extends Reasoner.ReasonerFactory {
}
