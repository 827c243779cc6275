// SWIG interface of the multilateration library; the build runs swig over it for the JNI code.
%module multilateration_native_Wrapper
%{
#include "multilateration_native.h"
%}
%include "std_string.i"
%include "std_vector.i"
%include "multilateration_native.h"
%template(DoubleVector) std::vector<double>;
%template(RangeVector) std::vector<Range>;
%template(AnchorTopologyVector) std::vector<AnchorTopology>;
%template(VecVecDouble) std::vector<std::vector<double> >;
